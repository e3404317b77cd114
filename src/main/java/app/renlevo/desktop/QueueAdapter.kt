/*
 * Exposes the player's queue as a paged-loading session. Each property reads a fresh player-state
 * snapshot, and the session counts as open while a current track exists. Offered tracks go through
 * the view model's filter, and loaded ones are enqueued with a false flag.
 */
package app.renlevo.desktop

import app.renlevo.android.model.PagedTrackLoader
import app.renlevo.android.model.PlayCounter
import app.renlevo.android.model.Track

class QueueAdapter(private val vm: DesktopViewModel) : PagedTrackLoader.Session {
    override val sessionId: Long get() = PlayCounter.counter
    override val trackIds: List<String> get() = state().queue.map { it.id }
    override val startIndex: Int get() = state().index
    override val isOpen: Boolean get() = state().currentTrack != null
    override val isRefreshing: Boolean get() = state().hasRadio
    override fun takeNextTracks(tracks: List<Track>): List<Track> = vm.applyTrackFilter(tracks)
    override fun markLoaded(tracks: List<Track>) { vm.playerControls.enqueue(tracks, false) }
    private fun state() = vm.playerControls.state.value
}
