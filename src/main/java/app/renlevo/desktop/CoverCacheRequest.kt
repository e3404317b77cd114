package app.renlevo.desktop

import app.renlevo.android.model.CreditSync

/**
 * Delegates to [ArtworkCache.ensureCover] with the first requested size, resolving cover URLs
 * through [AppController].
 */
class CoverCacheRequest(
    private val sizes: List<Int>,
    private val owner: AppController,
) {
    /**
     * sizes must be non-empty, since first() throws otherwise; later sizes are ignored.
     */
    suspend fun runQuery(query: String): CreditSync.StoreResult =
        ArtworkCache.ensureCover(query, sizes.first(), this::searchWith)

    private fun searchWith(coverArt: String, size: Int) = owner.coverUrlFor(coverArt, size)
}
