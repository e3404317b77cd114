package app.renlevo.desktop.rockbox

// Finds tracks Rockbox itself rated (its changelog) and turns those ratings into
// per-song star writes on the server.
//
// Matching keys on the normalized title plus artist (and album, to disambiguate
// when title and artist alone are ambiguous), not on the changelog filename. The
// filename is still carried on Candidate.
object RockboxRatingSync {

    /**
     * Splits on LF, VT, FF, CR, NEL, LS and PS. A CRLF pair therefore produces an empty piece,
     * which the callers skip.
     */
    private val lineBreakRegex = Regex("[\\u000A-\\u000D\\u0085\\u2028\\u2029]")

    // MARK: - Device vs server conflict policy

    enum class ConflictPolicy {
        DEVICE_WINS, SERVER_WINS, FILL_BLANKS_ONLY;

        companion object { val default = FILL_BLANKS_ONLY }
    }

    // MARK: - Server rating state

    sealed interface ServerRating {
        data object Unknown : ServerRating
        data object Unrated : ServerRating
        data class Rated(val stars: Int) : ServerRating

        companion object {
            /**
             * Null, zero and negative ratings all map to Unrated, never Unknown.
             */
            fun fromRating(rating: Int?): ServerRating =
                if (rating != null && rating > 0) Rated(rating) else Unrated
        }
    }

    // MARK: - Decisions / write plans

    sealed interface Decision {
        data class WriteDecision(val stars: Int) : Decision {
            override fun toString(): String = "Write(stars=$stars)"
        }
        data object KeepServer : Decision
        data object AlreadySame : Decision
        data object ServerUnknown : Decision
        data object Ambiguous : Decision
    }

    data class ChangelogEntry(
        val filename: String,
        val title: String,
        val artist: String,
        val album: String,
        val albumArtist: String,
        val rating: Int?,
    )

    data class RatedEntry(val entry: ChangelogEntry, val stars: Int)

    data class Candidate(
        val songID: String,
        val filename: String,
        val title: String,
        val artist: String,
        val deviceStars: Int,
        val server: ServerRating,
    )

    data class ReviewItem(val candidate: Candidate, val decision: Decision)

    data class SongWrite(val songID: String, val stars: Int) {
        override fun toString(): String = "Write(songID=$songID, stars=$stars)"
    }

    data class Review(val items: List<ReviewItem>, val policy: ConflictPolicy) {
        fun toWrites(): List<SongWrite> {
            val seen = hashSetOf<String>()
            return items.mapNotNull { item ->
                val d = item.decision
                if (d !is Decision.WriteDecision) return@mapNotNull null
                // Only the first write for each song id is kept, in item order; later ones are
                // dropped.
                if (!seen.add(item.candidate.songID)) return@mapNotNull null
                SongWrite(item.candidate.songID, d.stars)
            }
        }

        fun toWritePlan(): WritePlan = WritePlan(toWrites(), policy)
    }

    class WritePlan(val writes: List<SongWrite>, val policy: ConflictPolicy) {
        /**
         * Equality compares writes and policy by value, and hashCode uses the same two fields.
         */
        override fun equals(other: Any?): Boolean =
            other is WritePlan && writes == other.writes && policy == other.policy
        override fun hashCode(): Int = writes.hashCode() * 31 + policy.hashCode()
    }

    /** How a track was located. [MANIFEST_PATH] lets [matchesSong] skip the artist check. */
    enum class MatchKind { MANIFEST_PATH, MANIFEST_STEM, SEARCH }

    /** A slim server song. [artists] lists every credited artist name. */
    data class ServerSong(
        val id: String,
        val title: String,
        val artists: List<String>,
        val album: String,
    )

    // MARK: - Rating conversion

    /** Converts a Rockbox 0-10 rating to stars, capped at 5. null for <= 0. */
    fun toStarRating(raw: Int): Int? {
        if (raw <= 0) return null
        /**
         * Rounds half-stars up, so 1→1, 2→1, 3→2, 9→5, 10→5. Values above 10 are capped, e.g. 11
         * gives 6 and then 5.
         */
        return minOf(5, (raw + 1) / 2)
    }

    /** Keeps the changelog entries that carry a usable rating, with their star value. */
    fun toRatedEntries(entries: List<ChangelogEntry>): List<RatedEntry> =
        entries.mapNotNull { entry ->
            val raw = entry.rating ?: return@mapNotNull null
            // Entries whose raw rating is zero or negative are skipped.
            val stars = toStarRating(raw) ?: return@mapNotNull null
            RatedEntry(entry, stars)
        }

    // MARK: - Conflict policy

    fun decideWrite(stars: Int, server: ServerRating, policy: ConflictPolicy): Decision {
        // Out-of-range stars return before the server is checked, so an Unknown server still
        // yields KeepServer here.
        if (stars !in 1..5) return Decision.KeepServer
        return when (server) {
            is ServerRating.Unknown -> Decision.ServerUnknown
            is ServerRating.Unrated -> Decision.WriteDecision(stars)
            is ServerRating.Rated -> when {
                server.stars == stars -> Decision.AlreadySame
                // SERVER_WINS and FILL_BLANKS_ONLY act the same here: both keep an existing
                // differing server rating.
                policy == ConflictPolicy.DEVICE_WINS -> Decision.WriteDecision(stars)
                else -> Decision.KeepServer
            }
        }
    }

    fun buildReview(
        candidates: List<Candidate>,
        policy: ConflictPolicy,
    ): Review {
        val starsByKey = hashMapOf<String, HashSet<Int>>()
        for (candidate in candidates) {
            starsByKey.getOrPut(candidate.songID) { hashSetOf() }.add(candidate.deviceStars)
        }
        val items = candidates.map { candidate ->
            val distinctStars = starsByKey[candidate.songID]?.size ?: 0
            // If one song id shows up with different device stars, every candidate for that id
            // becomes Ambiguous and none is written. The same stars repeated still go through
            // decideWrite.
            val decision = if (distinctStars > 1) {
                Decision.Ambiguous
            } else {
                decideWrite(candidate.deviceStars, candidate.server, policy)
            }
            ReviewItem(candidate, decision)
        }
        return Review(items, policy)
    }

    // MARK: - Matching / write-plan derivation

    /** Normalized comparison key. */
    fun normalize(value: String) = RockboxLibraryMatcher.normalizeKey(value)

    /** True when any of the song's artist names normalizes to [needArtist]. */
    private fun containsArtist(needArtist: String, song: ServerSong): Boolean =
        song.artists.any { normalize(it) == needArtist }

    /** Resolves [title]/[artist]/[album] against [candidates]. Returns a song id only
     * when exactly one distinct id matches title and artist, or, when several entries
     * match, exactly one distinct id also matches the album; otherwise null. */
    fun resolveServerId(
        title: String,
        artist: String,
        album: String,
        candidates: List<ServerSong>,
    ): String? {
        val needTitle = normalize(title)
        val needArtist = normalize(artist)
        // An empty normalized title or artist never resolves to an id.
        if (needTitle.isEmpty() || needArtist.isEmpty()) return null
        val titleArtistFiltered = candidates.filter { s ->
            normalize(s.title) == needTitle && containsArtist(needArtist, s)
        }
        val distinctById = titleArtistFiltered.map { it.id }.toSet()
        // All matches share one id, so any entry gives the same result.
        if (distinctById.size == 1) return titleArtistFiltered[0].id

        val needAlbum = normalize(album)
        // Reaching here with more than one entry means at least two distinct ids matched. An empty
        // album leaves that tie unresolved.
        if (titleArtistFiltered.size > 1 && needAlbum.isNotEmpty()) {
            val disambig = titleArtistFiltered.filter { normalize(it.album) == needAlbum }
            val d2 = disambig.map { it.id }.toSet()
            return if (d2.size == 1) disambig[0].id else null
        }
        return null // ambiguous or no match
    }

    /**
     * Does [song] correspond to the Rockbox track `(title, artist)`? Matching is keyed on
     * the normalized title; [MatchKind.MANIFEST_PATH] accepts an empty title and skips the
     * artist check, other kinds also require the artist among the song's artists.
     */
    fun matchesSong(title: String, artist: String, song: ServerSong, matchKind: MatchKind): Boolean {
        val needTitle = normalize(title)
        // A manifest path match is trusted even with no title.
        if (matchKind == MatchKind.MANIFEST_PATH && needTitle.isEmpty()) return true
        if (needTitle.isEmpty() || normalize(song.title) != needTitle) return false
        if (matchKind == MatchKind.MANIFEST_PATH) return true
        val needArtist = normalize(artist)
        if (needArtist.isEmpty()) return false
        return containsArtist(needArtist, song)
    }

    /** Decides [write]'s stars against the current [server] rating with [policy] and
     * returns true when that decision is exactly that write. */
    fun isAlreadySame(
        write: SongWrite,
        server: ServerRating,
        policy: ConflictPolicy,
    ): Boolean {
        val decision = decideWrite(write.stars, server, policy)
        // True only when decideWrite would still write these exact stars. That happens when the
        // server is Unrated, or when it is Rated with different stars under DEVICE_WINS.
        return decision == Decision.WriteDecision(write.stars)
    }

    // MARK: - changelog.txt parsing

    /** Parses changelog text into entries, one per line that has a non-empty `filename`
     * attribute. A leading BOM is dropped; blank lines and lines starting with `#` are
     * skipped.
     */
    fun parseEntries(changelog: String): List<ChangelogEntry> {
        val entries = ArrayList<ChangelogEntry>()

        for (raw in changelog.split(lineBreakRegex)) {
            // The BOM is stripped from the start of every line, not only the first.
            val line = raw.removePrefix("\uFEFF")
            if (line.isEmpty() || line.startsWith("#")) continue
            val attributes = parseAttributes(line)
            val filename = attributes["filename"] ?: ""
            // Lines without a filename are dropped even if they carry a rating.
            if (filename.isEmpty()) continue
            entries += ChangelogEntry(
                filename = filename,
                title = getOrEmpty(attributes, "title"),
                artist = getOrEmpty(attributes, "artist"),
                album = getOrEmpty(attributes, "album"),
                albumArtist = getOrEmpty(attributes, "albumartist"),
                rating = attributes["rating"]?.trim(' ', '\t')?.toIntOrNull(),
            )
        }
        return entries
    }

    /** Parses `key="value"` pairs. A value runs from its opening `"` to the next
     * unescaped `"` (or the end of the line); a backslash escapes the next character,
     * with `\n` giving a newline. Keys are lowercased and the FIRST occurrence of each
     * key wins. */
    fun parseAttributes(line: String): Map<String, String> {
        val result = linkedMapOf<String, String>()
        val chars = line
        val n = chars.length
        var i = 0
        while (i < n) {
            while (i < n && chars[i] == ' ') i++
            if (i >= n) break
            val keyStart = i
            while (i < n && chars[i] != '=' && chars[i] != ' ') i++
            val key = chars.substring(keyStart, i)
            // Everything between the key and the next quote is skipped, including `=`. Only quoted
            // values are read.
            while (i < n && chars[i] != '"') i++
            if (i >= n) break
            i++ // past opening quote
            if (i >= n) break
            val content = StringBuilder()
            while (i < n) {
                val nc = chars[i]
                if (nc == '\\') {
                    i++
                    if (i >= n) break
                    content.append(if (chars[i] == 'n') '\n' else chars[i])
                    i++
                    continue
                }
                if (nc == '"') {
                    i++ // past closing quote
                    break
                }
                content.append(nc)
                i++
            }
            val k = key.lowercase()
            // An empty value still counts as present, so a later duplicate key cannot replace it.
            if (k.isNotEmpty() && result[k] == null) result[k] = content.toString()
        }
        return result
    }

    /** The attribute value, with a missing value or `<Untagged>` read as empty. */
    private fun getOrEmpty(attributes: Map<String, String>, key: String): String {
        val v = attributes[key] ?: return ""
        // Only the exact `<Untagged>` spelling is blanked; other case variants are kept.
        return if (v == "<Untagged>") "" else v
    }

    // MARK: - Database path resolution

    /** Decodes changelog bytes as UTF-8. */
    fun decodeUtf8(data: ByteArray): String = String(data, Charsets.UTF_8)

    /** Extracts the value of the first `Database path:` line (case-insensitive) from
     * [output]; null when there is none or its value is empty. */
    fun findDatabasePath(output: String): String? {
        val marker = "database path:"
        for (rawLine in output.split(lineBreakRegex)) {
            val line = rawLine.trim(' ', '\t')
            if (!line.lowercase().startsWith(marker)) continue
            // The value is cut from the original line, so its case is preserved. Only the marker
            // match ignores case.
            val candidate = line.drop(marker.length).trim(' ', '\t')
            // The first marker line decides the result. An empty value returns null without
            // looking at later lines.
            return if (candidate.isEmpty()) null else candidate
        }
        return null
    }
}
