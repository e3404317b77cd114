/*
 * Adapts the controller's album sort setter into a function value that takes an AlbumSort.
 */
package app.renlevo.desktop

import app.renlevo.android.model.AlbumSort

private class SetAlbumsSortRef(private val receiver: AppController) : (AlbumSort) -> Unit {
    fun setSort(sort: AlbumSort) {
            receiver.setAlbumsSort(sort)
        }
    override fun invoke(p1: AlbumSort) { setSort(p1) }
}
