/*
 * Fixes the Album argument of a two-argument callback, so callers supply only the Int index.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album

private class AlbumIndexCallback(
    private val callback: (Album, Int) -> Unit,
    private val album: Album,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        callback(album, index)
    }
}
