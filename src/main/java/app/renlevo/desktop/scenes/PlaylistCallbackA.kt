/*
 * Zero-argument callback that calls first, then passes the stored playlist to second, always in
 * that order.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Playlist

private class PlaylistCallbackA(
    private val first: () -> Unit,
    private val second: (Playlist) -> Unit,
    private val playlist: Playlist,
) : () -> Unit {
    override fun invoke() = runCallbacks()

    private fun runCallbacks() {
        first()
        second(playlist)
    }
}
