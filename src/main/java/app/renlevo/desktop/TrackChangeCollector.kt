package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Keep streamed songs: each song that starts playing is downloaded ([PlayerStateFlow]'s song, playing and radio flags). */
internal class TrackChangeCollector(
    private val controller: AppController,
    private val scope: CoroutineScope,
) : FlowCollector<Triple<Track?, Boolean, Boolean>> {
    private var lastTrackId: String? = null
    override suspend fun emit(value: Triple<Track?, Boolean, Boolean>) {
        val (track, isPlaying, hasRadio) = value
        // lastTrackId is set before the settings checks, so a track skipped because of a setting
        // is not retried.
        if (track == null || !isPlaying || hasRadio || track.id == lastTrackId) return
        lastTrackId = track.id
        if (!controller.settingsStore.state.value.playback.isTrackChangeEnabled()) return
        if (controller.settingsStore.state.value.offlineOnly) return
        if (controller.player.isRestoring()) return
        if (controller.downloads.isDownloaded(track.id)) return
        // Launched so emit does not wait for the download; runCatching drops any failure.
        scope.launch { runCatching { controller.downloads.downloadTrack(track, isAuto = true) } }
    }

    /** The playing song, at each change, for its counts to load (the second collector of this name). */
    class Refresh(private val appController: AppController) : FlowCollector<Track?> {
        /**
         * Null values are forwarded unchanged to refreshTrack.
         */
        override suspend fun emit(value: Track?) = appController.refreshTrack(value)
    }
}
