/*
 * Turns a nullable client and name into tracks in two injected steps: fetchPairs yields
 * artist/title pairs, and fetchTracks resolves those pairs starting at offset.
 */
package app.renlevo.desktop

/** Enriched-search loader: fetches artist/title pairs, then resolves them to tracks. */
internal class EnrichedSearchLoader(
    private val client: app.renlevo.android.api.enrich.LastFmClient?,
    private val name: String?,
    private val viewModel: DesktopViewModel,
    private val fetchPairs: suspend (app.renlevo.android.api.enrich.LastFmClient, String) -> List<Pair<String, String>>?,
    private val fetchTracks: suspend (List<Pair<String, String>>, Int) -> List<app.renlevo.android.model.Track>?,
    private val offset: Int,
) {
    suspend fun runWith(): List<app.renlevo.android.model.Track>? {
        val c = client ?: return null
        val n = name ?: return null
        // A throwing fetchPairs yields null, just like a missing client or name. fetchTracks is
        // not wrapped, so its exceptions reach the caller.
        val pairs = runCatching { fetchPairs(c, n) }.getOrNull() ?: return null
        return fetchTracks(pairs, offset)
    }
}
