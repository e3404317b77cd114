/*
 * Wraps a callback and an Album into a no-argument function that forwards the Album on each call.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album

private class AlbumCallbackOne(
    private val callback: (Album) -> Unit,
    private val album: Album,
) : () -> Unit {
    override fun invoke() {
        callback(album)
    }
}
