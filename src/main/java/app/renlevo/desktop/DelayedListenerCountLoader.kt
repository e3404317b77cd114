/*
 * Runs as a coroutine body that waits 800 ms, asks ListenerMerger to combine listener data for the
 * track from three fetchers, and writes the formatted label into the view model's listener state.
 * The result is dropped if the player's current track id no longer equals trackId by the time the
 * merge returns.
 */
package app.renlevo.desktop

import app.renlevo.android.api.enrich.LastFmClient
import app.renlevo.android.model.ListenerMerger
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackQuery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class DelayedListenerCountLoader(
    private val track: Track,
    private val query: TrackQuery,
    private val loved: Boolean,
    private val viewModel: DesktopViewModel,
    private val trackId: String,
    private val lastFm: LastFmClient,
    private val includeCount: Boolean,
) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
        delay(800)
        // The coroutine scope given to invoke is passed only to the track play-count fetcher; the
        // other two fetchers get the Last.fm client or the view model.
        val result = ListenerMerger.mergeListeners(
            track,
            query,
            loved,
            FetchLastFmListeners(lastFm),
            FetchLastFmPlayCount(viewModel, includeCount),
            FetchTrackPlayCount(scope, viewModel, trackId),
        )
        // Only update the label if the same track is still playing.
        if (viewModel.playerController().playerStateFlow().value.currentTrack?.id != trackId) {
            return
        }
        viewModel.listenerState().value = viewModel.listenerLabel(result.listeners, result.mine, false)
    }
}
