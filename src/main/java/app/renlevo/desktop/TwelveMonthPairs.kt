/*
 * Fetches top tracks with 50 and "12month" and maps each one to an artist-title pair.
 */
package app.renlevo.desktop

import app.renlevo.android.api.enrich.LastFmClient

class TwelveMonthPairs {
    suspend fun load(source: LastFmClient, key: String): List<Pair<String, String>> {
        val tracks = source.getTopTracks(key, 50, "12month")
        return tracks.map { it.artist to it.title }
    }
}
