/*
 * Holds an Album and a callback; invoking this object calls the callback with that stored Album.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album

private class AlbumCallbackNine(
    private val callback: (Album) -> Unit,
    private val album: Album,
) : () -> Unit {
    override fun invoke() {
        callback(album)
    }
}
