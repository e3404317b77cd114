package app.renlevo.desktop

import app.renlevo.android.api.enrich.LastFmClient
import app.renlevo.android.model.PlaySourceFetcher

/**
 * Helper driver: [fetchTags] — see [PlaySourceFetcher.distinctPairs].
 */
class TagFetchCoroutine(
    private val from: Long,
    private val to: Long,
) {
    /**
     * Integer division truncates: from = 1_999 ms is sent as 1 second.
     */
    suspend fun fetchTags(
        api: LastFmClient,
        trackId: String,
    ): List<Pair<String, String>> {
        // Times are passed in milliseconds and sent as seconds.
        val page = api.getRecentTracks(
            trackId,
            from = from / 1000,
            limit = 5,
            to = to / 1000,
        )
        // A missing artist becomes an empty string, so the track still pairs by title.
        return PlaySourceFetcher.distinctPairs(
            page.map { track -> (track.artist ?: "") to track.title },
        )
    }
}
