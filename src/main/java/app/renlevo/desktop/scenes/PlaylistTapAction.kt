/*
 * Binds one playlist to a callback, so each invocation passes that playlist on.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Playlist

class PlaylistTapAction(
    private val onPlaylist: (Playlist) -> Unit,
    private val playlist: Playlist
) : () -> Unit {
    override fun invoke() = onPlaylist(playlist)
}
