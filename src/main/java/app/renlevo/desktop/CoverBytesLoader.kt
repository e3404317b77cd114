package app.renlevo.desktop

/**
 * Loads the artwork bytes for a cache key through
 * [DesktopViewModel.loadArtwork], using its default for the remaining argument.
 */
class CoverBytesLoader(private val viewModel: DesktopViewModel) {

    /** Artwork bytes for [cacheKey]. */
    suspend fun loadBytes(cacheKey: String): ByteArray? =
        viewModel.loadArtwork(cacheKey)

}
