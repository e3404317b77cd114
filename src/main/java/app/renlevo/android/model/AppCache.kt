package app.renlevo.android.model

object AppCache {
    class TagList {
        /**
         * The setter stores a copy, so later edits to the caller's list are not seen here.
         */
        @Volatile
        var tags: List<String> = emptyList()
            set(value) { field = value.toList() }

        /** The tags whose public "tag: value" playlists are indexed for artwork and kept out of the lists. */
        fun indexPlaylists(tags: List<String>) { this.tags = tags }
    }

    /** The cache itself, as its callers reach it. */
    val instance get() = this

    val excludedTags = TagList()
    val preferredTags = TagList()

    data class Key(val tag: String, val value: String) {
        companion object {
            fun of(tag: String, value: String) =
                Key(normalize(tag), foldDiacritics(value))
        }
    }

    data class Artwork(val playlistId: String, val coverArtId: String?)

    fun normalize(s: String) = s.trim().lowercase()
    private val diacriticsRegex = "\\p{Mn}+".toRegex()
    /**
     * NFD splits accents into combining marks that are then stripped, so "Café" and "cafe" give
     * the same key.
     */
    fun foldDiacritics(s: String) =
        java.text.Normalizer.normalize(s.trim(), java.text.Normalizer.Form.NFD)
            .replace(diacriticsRegex, "").lowercase()

    // Splits a "tag: value" name into trimmed parts; null unless both parts are non-empty.
    fun splitTagValue(s: String): Pair<String, String>? {
        /**
         * Only the first colon splits, so "a: b: c" gives ("a", "b: c").
         */
        val i = s.indexOf(':'); if (i < 0) return null
        val k = s.substring(0, i).trim(); val v = s.substring(i + 1).trim()
        return if (k.isNotEmpty() && v.isNotEmpty()) k to v else null
    }

    fun collectGenres(tags: Iterable<String>) = buildSet {
        // "genre" is always present, so public "genre: ..." playlists always match; blank tags are
        // dropped.
        add("genre")
        tags.mapNotNullTo(this) { normalize(it).takeIf(String::isNotEmpty) }
    }

    // Public playlists ordered by id; the first playlist for each key wins.
    fun indexPlaylists(playlists: List<Playlist>) = buildMap {
        // Sorting first makes the kept playlist for each key independent of input order.
        playlists.sortedWith(compareBy { it.id }).forEach { p ->
            if (p.isPublic != true) return@forEach
            val (k, v) = splitTagValue(p.name) ?: return@forEach
            putIfAbsent(Key.of(k, v), Artwork(p.id, p.coverArtId))
        }
    }

    fun findArtwork(playlistsByTag: Map<Key, Artwork>, tag: String, value: String) =
        playlistsByTag[Key.of(tag, value)]

    fun matchesGenres(playlist: Playlist, genres: Set<String>): Boolean {
        if (playlist.isPublic != true) return false
        val (k, _) = splitTagValue(playlist.name) ?: return false
        return normalize(k) in genres
    }

    fun excludeGenres(playlists: List<Playlist>, genres: Set<String>) = playlists.filterNot {
        matchesGenres(it, genres)
    }

    fun excludeDefaultGenres(playlists: List<Playlist>) =
        excludeGenres(playlists, combineTags())

    fun combineTags(first: TagList = preferredTags, second: TagList = excludedTags): Set<String> =
        collectGenres(first.tags + second.tags)
}
