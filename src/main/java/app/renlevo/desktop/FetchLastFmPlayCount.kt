/*
 * Fetches a track's Last.fm play count for an (artist, title) pair.
 */
package app.renlevo.desktop

class FetchLastFmPlayCount(
    private val appController: AppController,
    private val includeUser: Boolean
) : suspend (String, String) -> Long? {
    override suspend fun invoke(artist: String, title: String): Long? = fetchPlayCount(artist, title)
    /**
     * The stored Last.fm username is passed only when includeUser is true. A missing client or
     * missing track info yields null.
     */
    suspend fun fetchPlayCount(artist: String, title: String): Long? =
        appController.lastFmClient()?.fetchTrackInfo(
            username = if (includeUser) appController.enrichmentAccounts().value.lastFmUsername else null,
            artist = artist,
            track = title
        )?.playCount
}
