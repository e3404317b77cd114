package app.renlevo.desktop

import app.renlevo.desktop.player.DesktopPlaybackState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the id of the current track (or `radio:` plus the station id or name) while
 * [DesktopPlaybackState.isPlaying] is true, and null otherwise.
 */
class TrackIdFlow(private val source: Flow<DesktopPlaybackState>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect { s ->
            val id = s.currentTrack?.id ?: s.radio?.let { "radio:${it.stationId ?: it.stationName}" }
            // A paused track emits null even though it is still loaded.
            collector.emit(if (s.isPlaying) id else null)
        }
    }
}
