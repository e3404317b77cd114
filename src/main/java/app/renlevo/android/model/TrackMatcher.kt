package app.renlevo.android.model

import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs

/**
 * Match a stored track identity to the current server identity by structured
 * library metadata. Safety-first: any ambiguity (zero / many / non-reciprocal
 * structured matches) yields no adoption.
 */
object TrackMatcher {

    /** Track metadata used for matching. */
    data class Candidate(
        val id: String,
        val title: String,
        val album: String,
        val artist: String,
        val albumArtist: String?,
        val trackNumber: Int?,
        val discNumber: Int?,
        val duration: Int?,
    ) {
        companion object {
            /**
             * A missing album or artist becomes an empty string, so two tracks both lacking it
             * compare equal.
             */
            fun fromTrack(track: Track) = Candidate(
                id = track.id,
                title = track.title,
                album = track.album ?: "",
                artist = track.artist ?: "",
                albumArtist = track.albumArtist,
                trackNumber = track.trackNumber,
                discNumber = track.discNumber,
                duration = track.duration,
            )
        }
    }

    /** A single safe decision to re-point one stored id to its server id. */
    data class Adoption(val storedId: String, val serverId: String)

    /**
     * Return adoption decisions using only structured metadata. Ambiguous cases are
     * left unadopted.
     */
    fun findAdoptions(storedTracks: List<Candidate>, serverTracks: List<Candidate>): List<Adoption> {
        /**
         * An id that matches in any IdNormalizer variant counts as already linked, and that track
         * is left out of matching.
         */
        val serverIdVariants = IdNormalizer.allVariants(serverTracks.map { it.id })
        val storedIdVariants = IdNormalizer.allVariants(storedTracks.map { it.id })

        val unmatchedStored = storedTracks.filter { s -> IdNormalizer.variants(s.id).none { it in serverIdVariants } }
        val unmatchedServer = serverTracks.filter { t -> IdNormalizer.variants(t.id).none { it in storedIdVariants } }
        /**
         * With nothing unmatched on one side, no pair can exist.
         */
        if (unmatchedStored.isEmpty() || unmatchedServer.isEmpty()) return emptyList()

        val matchesForStored = mutableMapOf<String, MutableList<String>>()      // storedId -> [serverId]
        val matchesForServer = mutableMapOf<String, MutableList<String>>()      // serverId -> [storedId]
        /**
         * Every unmatched pair is tested, so the cost is stored times server comparisons.
         */
        for (s in unmatchedStored) {
            for (t in unmatchedServer) {
                if (isSameTrack(s, t)) {
                    matchesForStored.getOrPut(s.id) { mutableListOf() }.add(t.id)
                    matchesForServer.getOrPut(t.id) { mutableListOf() }.add(s.id)
                }
            }
        }

        /**
         * Adoption needs a reciprocal one-to-one match: this stored track matches exactly one
         * server track, and that track matches only this stored track. Repeated stored ids add
         * twice and are never adopted.
         */
        return unmatchedStored.mapNotNull { s ->
            val serverIds = matchesForStored[s.id]
            if (serverIds == null || serverIds.size != 1) return@mapNotNull null
            val serverId = serverIds.single()
            val storedRevIds = matchesForServer[serverId]
            if (storedRevIds == null || storedRevIds.size != 1) return@mapNotNull null
            Adoption(storedId = s.id, serverId = serverId)
        }
    }

    /**
     * A track matches only when title and album agree, the artist or album artist
     * agrees, and every identifying number present on both sides agrees. Durations
     * may differ by up to 2.
     */
    fun isSameTrack(a: Candidate, b: Candidate): Boolean {
        val titleA = normalizeTitle(a.title)
        // An empty normalized title never matches, not even another empty title.
        if (titleA.isEmpty() || titleA != normalizeTitle(b.title)) return false
        if (normalizeTitle(a.album) != normalizeTitle(b.album)) return false

        val artistA = normalizeTitle(a.artist)
        val albumArtistA = a.albumArtist?.let { normalizeTitle(it) }
        // The album artist counts only when present on both sides.
        val artistMatch = artistA == normalizeTitle(b.artist) ||
            (albumArtistA != null && albumArtistA == b.albumArtist?.let { normalizeTitle(it) })
        if (!artistMatch) return false

        if (a.trackNumber != null && b.trackNumber != null && a.trackNumber != b.trackNumber) return false
        if (a.discNumber != null && b.discNumber != null && a.discNumber != b.discNumber) return false
        // Numbers missing on either side are skipped. Durations 200 and 202 pass, while 200 and
        // 203 fail.
        if (a.duration != null && b.duration != null && abs(a.duration - b.duration) > 2) return false
        return true
    }

    // NFKD diacritic folding, lowercase, trim, split on whitespace, and join with a
    // single space.
    private val diacriticsPattern = Regex("\\p{M}+")
    private val whitespacePattern = Regex("\\s+")

    /**
     * For example, "  Café  Del\tMar " becomes "cafe del mar": NFKD splits é into e plus a
     * combining mark, which is then removed.
     */
    fun normalizeTitle(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFKD)
            .replace(diacriticsPattern, "")
            .lowercase(Locale.ROOT)
            .trim()
            .split(whitespacePattern)
            .filter { it.isNotEmpty() }
            .joinToString(" ")
}
