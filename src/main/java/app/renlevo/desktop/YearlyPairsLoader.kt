package app.renlevo.desktop

/** Loads this year's top recordings as artist/title pairs; null on failure. */
internal class YearlyPairsLoader(
    private val query: String?,
    private val owner: DesktopViewModel,
) {
    suspend fun runWith(): List<Pair<String, String>>? {
        val lb = query ?: return null
        // Asks for 50 recordings in the "this_year" range; any failure becomes null, as does a
        // missing query.
        return runCatching {
            owner.listenBrainzClient.getTopRecordings(lb, 50, "this_year")
                .map { it.artistName to it.trackName }
        }.getOrNull()
    }
}
