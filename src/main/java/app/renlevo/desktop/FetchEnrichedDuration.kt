package app.renlevo.desktop

import app.renlevo.android.api.enrich.LastFmClient

class FetchEnrichedDuration(private val lastFm: LastFmClient?) : suspend (String, String) -> Long? {
    override suspend fun invoke(artist: String, title: String): Long? = fetchDuration(artist, title)
    // Only positive values are returned; anything else yields null.
    suspend fun fetchDuration(artist: String, title: String): Long? {
        // With no client configured, returns null without making any request.
        val client = lastFm ?: return null
        return client.fetchTrackInfo(artist, title)?.listeners?.takeIf { it > 0 }
    }
}
