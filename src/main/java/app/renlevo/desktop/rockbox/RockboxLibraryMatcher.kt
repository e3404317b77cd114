package app.renlevo.desktop.rockbox

import app.renlevo.android.model.Album
import app.renlevo.android.model.Track
import java.text.Normalizer
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/**
 * Matching logic that reconciles Rockbox state with the server library.
 *
 * All functions are pure (no IO) so they can be unit-tested without a server, a device connection,
 * or a filesystem. Playlist paths are device-absolute paths rooted at `/`.
 */
internal object RockboxLibraryMatcher {
    data class Play(val title: String, val artist: String, val album: String, val timeSeconds: Long)

    /** Normalize a media path for case-insensitive, NFC-normalized matching. */
    fun normalizeNfcLower(path: String): String =
        Normalizer.normalize(path, Normalizer.Form.NFC).lowercase(Locale.ROOT)

    /** The file name of a path without its extension, NFC-normalized and lowercased. */
    fun fileStemKey(path: String): String {
        /**
         * With no `/` the whole path is the file name, and with no `.` the whole name is the stem.
         * For example "/Music/A/01 Song.Flac" gives "01 song" and "a.b.mp3" gives "a.b".
         */
        val fileName = path.substringAfterLast('/')
        return normalizeNfcLower(fileName.substringBeforeLast('.', fileName))
    }

    /**
     * Parse an M3U8 playlist file content into a list of track paths.
     *
     * Blank lines and `#` lines are skipped. Absolute paths (starting with `/`) are taken as-is;
     * relative paths are resolved relative to [basePath].
     */
    fun parsePlaylistPaths(content: String, basePath: String = "/Playlists"): List<String> {
        // At a "\r\n" the "\n" delimiter does not match first, so "\r\n" is taken as one break.
        // Any empty lines are filtered anyway.
        return content.split("\n", "\r\n", "\r")
            .asSequence()
            .map { it.removePrefix("\uFEFF").trim() } // strip BOM + whitespace
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { it.replace('\\', '/') } // normalize Windows path separators
            .map { if (it.startsWith("/")) it else "$basePath/$it" }
            // Collapse `.`/`..` segments so a path can't escape its intended directory.
            .map(::collapseDotSegments)
            .toList()
    }

    /**
     * Collapse `.` (current directory) and `..` (parent directory) segments in a
     * forward-slash path string and return it as an absolute path. `..` that would climb
     * above the leading `/` is treated as a no-op.
     */
    fun collapseDotSegments(path: String): String {
        val out = ArrayList<String>()
        // "/Playlists/../Music/./a.mp3" becomes "/Music/a.mp3". An empty path gives "/", and a
        // trailing slash is dropped.
        for (segment in path.split("/")) {
            when (segment) {
                "", "." -> {}
                ".." -> if (out.isNotEmpty()) out.removeAt(out.lastIndex)
                else -> out.add(segment)
            }
        }
        return "/" + out.joinToString("/")
    }

    /**
     * Index over the sync manifest supporting lookup by either full normalized path or filename stem.
     */
    internal class ManifestIndex(manifest: Map<String, RockboxSyncManifestEntry>) {
        private val byPath = HashMap<String, String>()
        private val byFileStem = HashMap<String, String?>() // null = ambiguous (collision)

        init {
            for ((key, entry) in manifest) {
                // Entries whose paths differ only in case or Unicode form share one slot, and the
                // one iterated last wins.
                byPath[normalizeNfcLower(entry.path)] = key
                val stem = fileStemKey(entry.path)
                // A second entry with the same stem marks it null, and containsKey keeps it null
                // for any further entries, so a colliding stem never resolves to a key.
                byFileStem[stem] = if (byFileStem.containsKey(stem)) null else key
            }
        }

        /** Returns the manifest key whose entry matches [path], or null (no match or ambiguous stem). */
        fun findKey(path: String): String? =
            byPath[normalizeNfcLower(path)] ?: byFileStem[fileStemKey(path)]

        /** Partitions [keys] into found manifest keys and missing paths that can't be matched. */
        fun partitionMatched(keys: List<String>): Pair<List<String>, List<String>> {
            val found = mutableListOf<String>()
            val missing = mutableListOf<String>()
            for (key in keys) {
                // Found keys are manifest keys while missing entries keep the caller's strings.
                // Input order and duplicates are preserved.
                val matched = findKey(key)
                if (matched != null) {
                    found.add(matched)
                } else {
                    missing.add(key)
                }
            }
            return found to missing
        }
    }

    /**
     * Normalize a title, artist, or filename stem for cross-source comparison by stripping
     * accents, case, and non-alphanumeric characters.
     */
    fun normalizeKey(s: String): String =
        Normalizer
            .normalize(s.lowercase(Locale.ROOT), Normalizer.Form.NFKD)
            .replace(Regex("[\\u0300-\\u036F]"), "")
            .let { Normalizer.normalize(it, Normalizer.Form.NFC) }
            .lowercase(Locale.ROOT)
            .replace(Regex("[^\\p{L}\\p{M}\\p{N}]"), "")

    /** Derive a track title from a file name by dropping its extension and parsing the rest. */
    fun normalizeFileStem(path: String): String =
        TitleSplitter.split(path.substringBeforeLast('.', path)).title

    /**
     * Convert a local wall-clock epoch-seconds timestamp to UTC epoch milliseconds by
     * subtracting [zone]'s UTC offset at [localSeconds].
     */
    fun localSecondsToMillis(localSeconds: Long, zone: ZoneId): Long {
        // The offset is looked up at the instant equal to localSeconds read as UTC. For example,
        // local 7200 in a zone at UTC+2 gives 0 ms.
        val offsetSeconds = zone.rules.getOffset(Instant.ofEpochSecond(localSeconds)).totalSeconds
        return (localSeconds - offsetSeconds) * 1000L
    }

    /** Lowercase, strip diacritics and everything but ASCII letters and digits. */
    private fun toSlug(s: String): String =
        Normalizer
            .normalize(s, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}"), "")
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]"), "")

    /**
     * Parse a tab-separated play log into [Play] entries.
     *
     * TSV columns (0-indexed): 0 artist | 1 album | 2 title | … | 5 type | 6 timestamp_epoch_secs
     *
     * Only entries with an empty type or type "L" and a timestamp between 2020-01-01 and one
     * day past [nowSeconds] are returned.
     */
    fun parseRecentTabPlays(payload: String, nowSeconds: Long): List<Play> {
        // 86400 seconds is one day, so plays stamped more than a day after nowSeconds are dropped.
        val cutoff = nowSeconds + 86400
        return payload.split("\n")
            .asSequence()
            .filter { line -> line.isNotBlank() && !line.startsWith("#") }
            .mapNotNull { line ->
                val cols = line.split("\t")
                // Require at least 7 columns; trim handles \r from CRLF files.
                if (cols.size < 7) return@mapNotNull null
                val type = cols[5].trim()
                // Only untyped or local ("L") plays.
                if (type.isNotEmpty() && type != "L") return@mapNotNull null
                // A non-numeric timestamp drops the line.
                val ts = cols[6].trim().toLongOrNull() ?: return@mapNotNull null
                // Valid timestamps lie in the range 2020-01-01 .. now+1day.
                if (ts < 1_577_836_800 || ts > cutoff) return@mapNotNull null
                // Only the type and timestamp columns are trimmed. Text fields are kept as read,
                // and columns past index 6 are ignored.
                Play(title = cols[2], artist = cols[0], album = cols[1], timeSeconds = ts)
            }
            .toList()
    }

    /**
     * Parse colon-separated play lines into [Play] entries.
     *
     * Line format: `timestamp:elapsed:length:path`, where `path` is a forward-slash
     * device path (e.g., `/Music/Artist/Album/01 Title.mp3`).
     *
     * Entries with a non-positive length, with `elapsed/length < 0.5`, or with a timestamp
     * outside 2020-01-01 .. now+1day are excluded.
     *
     * Path mapping is positional: the last three path segments are mapped to
     * (artist, album, title).
     */
    fun parseRecentColonPlays(payload: String, nowSeconds: Long): List<Play> {
        val cutoff = nowSeconds + 86400
        return payload.split("\n")
            .asSequence()
            .filter { line -> line.isNotBlank() && !line.startsWith("#") }
            .mapNotNull { line ->
                val cols = line.split(":", limit = 4)
                // With limit = 4 the path keeps any further colons.
                // "1700000000:150:200:/Music/A:B/Alb/01 T.mp3" gives the path "/Music/A:B/Alb/01
                // T.mp3", and a size other than 4 means fewer than three colons.
                if (cols.size != 4) return@mapNotNull null
                val ts = cols[0].toLongOrNull() ?: return@mapNotNull null
                val elapsed = cols[1].toDoubleOrNull() ?: return@mapNotNull null
                val length = cols[2].toDoubleOrNull() ?: return@mapNotNull null
                // This also keeps the ratio below from dividing by zero or a negative length.
                if (length <= 0.0) return@mapNotNull null
                // At 90 of 200 seconds the ratio is 0.45 and the play is dropped. At 100 of 200 it
                // is 0.5 and the play is kept.
                if (elapsed / length < 0.5) return@mapNotNull null
                if (ts < 1_577_836_800 || ts > cutoff) return@mapNotNull null
                // Empty segments from the leading `/` or from `//` are dropped before counting,
                // and segments above the last three are ignored.
                val parts = cols[3].split("/").filter { it.isNotEmpty() }
                if (parts.size < 3) return@mapNotNull null
                Play(
                    title = normalizeFileStem(parts.last()),
                    artist = parts[parts.size - 3],
                    album = parts[parts.size - 2],
                    timeSeconds = ts,
                )
            }
            .toList()
    }

    /** Composite key of a play's timestamp and its title slug. */
    fun playKey(rec: Play): String {
        // Only ASCII letters and digits remain. Titles with none of them give "ts|", so such plays
        // at the same second share a key.
        val slug = toSlug(rec.title)
        return "${rec.timeSeconds}|$slug"
    }

    /**
     * Fuzzy-match a [Play] (title/artist/album strings) against a list of [Track] entries.
     * Returns the first matching Track's id, or null if no match.
     *
     * Strategy: exact-normalise title match, then prefer artist match, then album match,
     * then accept a unique title-only match. Returns null if title-only is ambiguous (multiple
     * tracks share the same normalised title with no artist/album to disambiguate).
     */
    fun findMatchingTrackId(r: Play, tracks: List<Track>): String? {
        val titleKey = normalizeKey(r.title)
        val artistKey = normalizeKey(r.artist)
        val albumKey = normalizeKey(r.album)
        // An empty key would only match tracks whose titles also normalize to nothing.
        if (titleKey.isEmpty()) return null
        val titleMatches = tracks.filter { normalizeKey(it.title) == titleKey }
        if (titleMatches.isEmpty()) return null
        // Tiebreak: prefer artist match; then album; then unique title-only match.
        val artistMatch = if (artistKey.isNotEmpty()) {
            // The containment step needs the non-empty check because "" is contained in every key.
            // Ties go to the earliest track in [tracks].
            titleMatches.firstOrNull { normalizeKey(it.artist ?: "") == artistKey }
                ?: titleMatches.firstOrNull { normalizeKey(it.artist ?: "").isNotEmpty() && (normalizeKey(it.artist ?: "").contains(artistKey) || artistKey.contains(normalizeKey(it.artist ?: ""))) }
        } else null
        // An artist match wins even if the track's album differs from the play's.
        if (artistMatch != null) return artistMatch.id
        if (albumKey.isNotEmpty()) {
            val albumMatch = titleMatches.firstOrNull { normalizeKey(it.album ?: "") == albumKey }
            if (albumMatch != null) return albumMatch.id
        }
        // Last resort: accept unique title-only matches (no ambiguity).
        return titleMatches.singleOrNull()?.id
    }

    /**
     * NFC-normalize and lowercase [name], then drop whitespace, space, control and format
     * characters as well as the ASCII characters `\/:*?"<>|.`.
     */
    fun sanitizeFileName(name: String): String {
        return buildString {
            Normalizer
                .normalize(name, Normalizer.Form.NFC)
                .lowercase(Locale.ROOT)
                .codePoints()
                .forEach { cp ->
                    appendSafeCodePoint(cp)
                }
        }
    }

    private fun StringBuilder.appendSafeCodePoint(cp: Int) {
        // The Character.CONTROL and FORMAT constants are bytes, so the Int type is narrowed to
        // compare with them.
        val type = Character.getType(cp).toByte()
        // The cp < 128 guard keeps toChar from truncating larger code points into ASCII. For
        // example "AC/DC: Live." becomes "acdclive".
        if (Character.isWhitespace(cp) ||
            Character.isSpaceChar(cp) ||
            type == Character.CONTROL ||
            type == Character.FORMAT ||
            (cp < 128 && cp.toChar() in "\\/:*?\"<>|.")
        ) return
        appendCodePoint(cp)
    }

    /**
     * Normalize an album name for cross-index matching.
     *
     * Uses [normalizeKey]; when that leaves nothing, falls back to `#` followed by
     * [sanitizeFileName] of the name.
     */
    fun normalizeAlbumKey(name: String): String = normalizeKey(name).ifEmpty { '#' + sanitizeFileName(name) }

    /**
     * Find an [Album] matching a Rockbox album name, using artist as a tiebreaker when multiple
     * albums share the same normalized name.
     *
     * Prefers the album whose artist matches [rockboxArtist] (normalized). Falls back to the first
     * album sharing the normalized name when all candidates have the same album ID, or null if
     * ambiguous.
     */
    fun findAlbum(rockboxArtist: String, normalizedAlbum: String, albums: List<Album>): Album? {
        val albumKey = normalizeAlbumKey(normalizedAlbum)
        // Both normalizations came out empty, for example a name made only of spaces and dots.
        if (albumKey == "#") return null
        // normalizeKey output never contains `#`, so this prefix can only come from the
        // sanitizeFileName fallback, meaning the name had no letters or digits.
        val albumMatchesName = albumKey.startsWith("#")
        val artistKey = normalizeKey(rockboxArtist)
        // Fallback keys compare only with other fallback keys, so `#`-keyed names never match
        // lettered album names.
        val albumMatches = albums.filter { normalizeAlbumKey(it.name) == albumKey }
        if (artistKey.isNotEmpty()) {
            val withNormalizedArtist = albumMatches
                .map { it to normalizeKey(it.artist ?: "") }
                .filter { it.second.isNotEmpty() }
            // First try exact artist match.
            val exactArtistMatch = withNormalizedArtist.firstOrNull { it.second == artistKey }
            // Fall back to substring containment matching (for basic fuzzy identifiers).
            val artistMatch = exactArtistMatch ?: withNormalizedArtist.firstOrNull {
                // The empty-artist filter above matters here because an empty string is contained
                // in every string. For example "beatles" and "thebeatles" match both ways.
                it.second.contains(artistKey) || artistKey.contains(it.second)
            }
            if (artistMatch != null) return artistMatch.first
        }
        // A `#`-prefixed key has no letters or digits, so only an artist match counts.
        if (albumMatchesName) return null
        // If all candidates point to the same Album ID, pick the first to avoid false ambiguity.
        val singleAlbum = albumMatches.map { it.id }.toSet().size == 1
        // Two "Greatest Hits" albums with different ids give null. Several entries with one id
        // give the first. An empty list gives null.
        return albumMatches.firstOrNull()?.takeIf { singleAlbum }
    }

    /** Composite key of a normalized artist and album name. */
    fun artistAlbumKey(artist: String, album: String): String =
        normalizeKey(artist) + "|" + normalizeAlbumKey(album)

    data class ServerPlaylistSummary(val id: String, val name: String, val comment: String?)

    sealed interface PlaylistTarget {
        data class Create(val name: String) : PlaylistTarget
        data class Update(val playlistId: String) : PlaylistTarget
    }

    /**
     * The marker check is case-sensitive, and a null comment never counts as imported.
     */
    private fun isImportedFromIpod(summary: ServerPlaylistSummary): Boolean =
        summary.comment?.contains("Imported from iPod") == true

    /**
     * A fresh "<name>" is created; an existing "<name>" imported from iPod is updated. When another
     * "<name>" exists, an imported "<name> (iPod)" is updated, otherwise "<name> (iPod)" is created.
     */
    fun resolvePlaylistTarget(
        sourceName: String,
        existingPlaylists: List<ServerPlaylistSummary>,
    ): PlaylistTarget {
        // Names compare case-insensitively, and the first such playlist in list order is used.
        val exact = existingPlaylists.firstOrNull { it.name.equals(sourceName, ignoreCase = true) }
        if (exact != null && isImportedFromIpod(exact)) return PlaylistTarget.Update(exact.id)
        if (exact != null) {
            val ipodVariant = "$sourceName (iPod)"
            // A non-imported "<name> (iPod)" does not stop a Create with that same name.
            val variant = existingPlaylists.firstOrNull { it.name.equals(ipodVariant, ignoreCase = true) }
            if (variant != null && isImportedFromIpod(variant)) return PlaylistTarget.Update(variant.id)
            return PlaylistTarget.Create(ipodVariant)
        }
        return PlaylistTarget.Create(sourceName)
    }
}
