/*
 * Looks up a track's Last.fm listener count and can be used as a suspend (artist, title) function.
 */
package app.renlevo.desktop

import app.renlevo.android.api.enrich.LastFmClient

class FetchLastFmListeners(private val lastFm: LastFmClient?) : suspend (String, String) -> Long? {
    override suspend fun invoke(artist: String, title: String): Long? = fetchListeners(artist, title)
    // Only positive values are returned; anything else yields null.
    suspend fun fetchListeners(artist: String, title: String): Long? {
        // Without a configured client, no request is made and null is returned.
        val client = lastFm ?: return null
        return client.fetchTrackInfo(artist, title)?.listeners?.takeIf { it > 0 }
    }
}
