/*
 * Binds one album to a select callback as a no-argument action.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album

internal class AlbumSelectAction(
    private val onAlbumSelect: (Album) -> Unit,
    private val album: Album,
) : () -> Unit {
    override fun invoke() {
        onAlbumSelect(album)
    }
}
