/*
 * Binds one Album to a one-argument callback, exposing it as a no-argument function.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album

private class AlbumCallbackEight(
    private val callback: (Album) -> Unit,
    private val album: Album,
) : () -> Unit {
    override fun invoke() {
        callback(album)
    }
}
