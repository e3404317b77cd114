/*
 * Fixes an Album at construction so each later invoke passes that same Album to the callback.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album

private class AlbumCallbackFive(
    private val callback: (Album) -> Unit,
    private val album: Album,
) : () -> Unit {
    override fun invoke() {
        callback(album)
    }
}
