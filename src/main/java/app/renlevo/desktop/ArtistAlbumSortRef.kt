/*
 * Wraps the controller's setArtistAlbumSort as a function value that forwards each sort choice to
 * it.
 */
package app.renlevo.desktop

import app.renlevo.android.model.ArtistAlbumSort

internal class ArtistAlbumSortRef(
    private val receiver: AppController,
) : (ArtistAlbumSort) -> Unit {
    override fun invoke(sort: ArtistAlbumSort) {
        receiver.setArtistAlbumSort(sort)
    }
}
