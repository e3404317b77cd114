/*
 * Callable wrapper that forwards a scoped album sort mode to the view-model's setter.
 */
package app.renlevo.desktop

import app.renlevo.android.model.ScopedAlbumSort

/**
 * Reference to [DesktopViewModel.setScopedAlbumSort].
 */
class SetAlbumSortReference(private val viewModel: DesktopViewModel) {
    operator fun invoke(mode: ScopedAlbumSort) = viewModel.setScopedAlbumSort(mode)
}
