/*
 * Pairs a callback with one Album, turning a call taking an Album into one taking nothing.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album

private class AlbumCallbackFour(
    private val callback: (Album) -> Unit,
    private val album: Album,
) : () -> Unit {
    override fun invoke() {
        callback(album)
    }
}
