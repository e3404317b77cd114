/*
 * Sorts each imported play into one of five outcomes, then counts the outcomes. A play is either
 * unmatched, a repeat within the export, already in the ledger, already on the server, or to be
 * sent. buildPlan walks the plays once, in their given order. It resolves each distinct track
 * reference through the index only once, and checks server plays per song id. chunk and uniqueName
 * are standalone helpers for sending and naming.
 */
package app.renlevo.android.model.historyimport

import kotlin.math.max

internal object ImportPlanner {

    fun buildPlan(
        plays: List<ImportedPlay>,
        index: ImportIndex,
        ledger: ImportLedger,
        serverPlays: List<ServerPlayStamp>,
    ): ImportPlayPlan {
        // A server play this close in time to an imported play counts as the same play.
        val windowMs = 90_000L
        // Grouping server timestamps by song means the nearness check scans only that song's
        // plays.
        val byServerSong: Map<String, MutableList<Long>> = buildMap {
            for (sp in serverPlays) {
                getOrPut(sp.songId) { mutableListOf() }.add(sp.playedAtMs)
            }
        }

        var matchedLocal = 0
        var alreadyImported = 0
        var alreadyOnServer = 0
        var duplicates = 0
        val unmatchedMap = LinkedHashMap<ImportedTrackRef, Int>()
        val toSend = mutableListOf<PlannedScrobble>()
        val seenInFile = mutableSetOf<String>()
        // An empty id marks a track that has no local match.
        val resolvedIds = HashMap<ImportedTrackRef, String>()

        val N = plays.size
        for (p in plays) {
            // An unresolved track is cached as the empty id, so a failed lookup is not repeated
            // for the same reference.
            val songId = resolvedIds.getOrPut(p.track) { index.findTrack(p.track)?.id ?: "" }
            if (songId.isEmpty()) {
                // Unmatched plays are grouped by title and artist alone, with the third field
                // nulled. References that differ only in that field therefore count as one song.
                unmatchedMap.merge(ImportedTrackRef(p.track.title, p.track.artist, null), 1, Int::plus)
                continue
            }
            matchedLocal++
            if (!seenInFile.add(p.ledgerKey)) {
                duplicates++
                continue
            }
            if (ledger.hasKey(p.ledgerKey) || ledger.hasPlayNear(songId, p.playedAtMs)) {
                alreadyImported++
                continue
            }
            // For a server play at 1_000_000, an import at 1_090_000 differs by exactly 90_000 and
            // is skipped, while one at 1_090_001 is sent.
            val nearServer = byServerSong[songId]?.any { kotlin.math.abs(it - p.playedAtMs) <= windowMs } == true
            if (nearServer) {
                alreadyOnServer++
                continue
            }
            toSend.add(PlannedScrobble(songId, p.playedAtMs, p.ledgerKey))
        }

        // Songs are ordered by most plays first, with ties broken by title.
        val unmatchedSongs = unmatchedMap
            .map { (ref, count) -> UnmatchedSong(ref.title, ref.artist, count) }
            .sortedWith(compareByDescending<UnmatchedSong> { it.plays }.thenBy { it.title })

        return ImportPlayPlan(
            totalPlays = N,
            matchedPlays = matchedLocal,
            alreadyImported = alreadyImported,
            alreadyOnServer = alreadyOnServer,
            duplicatesInExport = duplicates,
            toSend = toSend,
            unmatched = unmatchedSongs,
        )
    }

    /**
     * A size below 1 is raised to 1, because chunked rejects sizes that are not positive.
     */
    fun <T> chunk(list: List<T>, size: Int): List<List<T>> = list.chunked(max(1, size))

    /**
     * The comparison ignores case. For example, "Mix" against {"mix", "Mix (2)"} yields "Mix (3)".
     */
    fun uniqueName(name: String, existing: Set<String>): String {
        val lowered = existing.mapTo(HashSet()) { it.lowercase() }
        if (name.lowercase() !in lowered) return name
        var k = 2
        while ("$name ($k)".lowercase() in lowered) k++
        return "$name ($k)"
    }
}
