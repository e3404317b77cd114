package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

/** Persists the album-artist albums toggle in the desktop settings. */
class ShowAlbumArtistAlbumsWriter(private val viewModel: DesktopViewModel, private val enabled: Boolean) {
    suspend fun runInScope(scope: CoroutineScope) {
        // copy replaces only showAlbumArtistAlbums; every other setting keeps its current value.
        viewModel.settingsStore.update { it.copy(showAlbumArtistAlbums = enabled) }
    }
}
