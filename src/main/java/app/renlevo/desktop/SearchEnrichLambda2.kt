/*
 * Gets Last.fm loved tracks for a query, fetches every track in the server's artist index and
 * passes both lists to LovedTrackCounter. The counter's callback calls setLoved with true for each
 * artist and title it reports.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.enrich.LastFmClient
import app.renlevo.android.api.enrich.LovedTrackCounter

internal class SearchEnrichLambda2(
    private val client: LastFmClient?,
    private val query: String?,
    private val owner: DesktopViewModel,
    private val api: SubsonicApi,
) : suspend () -> Unit {

    override suspend fun invoke() {
            // Requires client and query to be non-null, otherwise this throws
            // NullPointerException; the check also lets client be used below without !!.
            val matches = client!!.getLovedTracks(query!!)
            // A failed server fetch skips this step.
            val allTracks = owner.runCatching { this@SearchEnrichLambda2.api.fetchArtistIndex() }
                .getOrNull()?.tracks ?: return
            LovedTrackCounter.countLovedTracks(matches, allTracks) { artist, title ->
                client.setLoved(artist, title, true)
            }
        }
}
