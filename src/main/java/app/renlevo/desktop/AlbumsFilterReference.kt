package app.renlevo.desktop

import app.renlevo.android.model.AlbumListFilter

/**
 * Synthetic bridge for a bound method reference on
 * `DesktopViewModel.setAlbumsFilter` (a member function with
 * one parameter and `Unit` return).
 */
class AlbumsFilterReference(
    private val receiver: DesktopViewModel,
) : (AlbumListFilter) -> Unit {
    fun applyAlbumsFilter(n: AlbumListFilter) {
        receiver.setAlbumsFilter(n)
    }

    /**
     * Function-type entry point; forwards to applyAlbumsFilter so both paths set the filter
     * identically.
     */
    override fun invoke(p1: AlbumListFilter) {
        applyAlbumsFilter(p1)
    }
}
