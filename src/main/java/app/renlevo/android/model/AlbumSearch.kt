package app.renlevo.android.model

import java.text.Normalizer

/**
 * Suche "In Alben": liefert die Alben, die ein Werk enthalten, dessen Name
 * der Anfrage entspricht.
 */
object AlbumSearch {
    /** Lädt bis zu 500 Tracks zur Anfrage und gruppiert sie per [groupByAlbum]. */
    suspend fun searchAlbums(
        query: String,
        loadTracks: suspend (query: String, limit: Int) -> List<Track>,
    ): List<WorkRecording> {
        // At most 500 tracks are loaded, so matching tracks beyond that limit never reach the
        // grouping.
        val tracks = loadTracks(query, 500)
        return groupByAlbum(tracks, query)
    }

    /**
     * Reine Gruppierung: nur Tracks, deren Werkname in Vergleichsform exakt der
     * Anfrage entspricht, zählen. Alben erscheinen in der Reihenfolge ihres ersten
     * Treffers, ihre Tracks sortiert per [WorkGrouper.sortByMovement].
     */
    fun groupByAlbum(tracks: List<Track>, query: String): List<WorkRecording> {
        val needle = normalizeText(query)
        // An empty query would otherwise match every work whose name is made only of punctuation,
        // since that also normalizes to "".
        if (needle.isEmpty()) return emptyList()

        val order = mutableListOf<String>()
        val groups = mutableMapOf<String, MutableList<Pair<Track, Int?>>>()
        for (t in tracks) {
            val (workName, movement) = WorkGrouper.resolveWorkAndMovement(t)
            val matchesWork = workName?.let { normalizeText(it) == needle } ?: false
            if (!matchesWork) continue
            // Tracks without an album id, or with an empty one, are skipped because they cannot be
            // grouped.
            val albumId = t.albumId?.takeIf { it.isNotEmpty() } ?: continue
            if (albumId !in groups) {
                order.add(albumId)
                groups[albumId] = mutableListOf()
            }
            groups[albumId]?.add(t to movement)
        }

        return order.mapNotNull { id ->
            val g = groups[id] ?: return@mapNotNull null
            // Every group holds at least one track because it is created right before the first
            // add. Album metadata comes from the first matching track.
            val first = g.first().first
            WorkRecording(
                albumId = id,
                albumName = first.album.orEmpty(),
                artist = first.artist.orEmpty(),
                year = first.year,
                coverArtId = first.coverArtId,
                tracks = WorkGrouper.sortByMovement(g),
            )
        }
    }

    /**
     * Vergleichsform: Diakritika entfernt (é→e, ä→a), Kleinschreibung, Nicht-
     * Alphanumerisches zu Leerzeichen, mehrfache Leerzeichen zusammengefasst.
     */
    fun normalizeText(text: String): String {
        // NFD splits "é" into "e" plus a combining mark, and \p{Mn} then removes the mark.
        // Kotlin's lowercase() is locale-independent.
        val folded = Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase()
        val sb = StringBuilder()
        for (c in folded) sb.append(if (c.isLetterOrDigit()) c else ' ')
        // Splitting and dropping empty parts trims the ends and collapses runs. For example,
        // "Café-Concert  No.2" becomes "cafe concert no 2".
        return sb.split(' ').filter { it.isNotEmpty() }.joinToString(" ")
    }
}
