/*
 * Records that a playlist holds the given tracks by passing their ids to the membership store.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

import kotlinx.coroutines.CoroutineScope

internal class PlaylistMembershipRecorder(controller: DesktopViewModel, playlistId: String, tracks: List<Track>) {
    private val controller = controller
    private val playlistId = playlistId
    private val tracks = tracks
    fun runSuspend(scope: CoroutineScope) {
        // Only track ids are passed, in the same order as tracks, and any repeated track is passed
        // through as given.
        controller.membershipStore().addToPlaylist(
                playlistId,
                tracks.map { t -> t.id },
        )
    }
}
