package app.renlevo.android.model

/**
 * Library search index builders.
 */
object SearchIndexBuilder {

    /** Library search scope. */
    enum class LibraryScope {
        DOWNLOADS_ONLY,
        WHOLE_LIBRARY,
        ;companion object {
            fun getDefault(): LibraryScope = DOWNLOADS_ONLY
        }
    }

    enum class SearchEntryKind(val wireName: String) {
        ARTIST("artist"),
        ALBUM("album"),
        ;companion object {
            /**
             * Matching is exact and case-sensitive, so "Album" gives null, and parseDeepLink then
             * rejects the link.
             */
            fun fromWire(value: String): SearchEntryKind? =
                entries.firstOrNull { it.wireName == value }
        }
    }

    data class SearchEntry(
        val id: String,
        val title: String,
        val subtitle: String?,
        val keywords: List<String>,
        val kind: SearchEntryKind,
    ) {
        fun deepLink(): String = "renlevo://${kind.wireName}/$id"

        /**
         * The title is always included here, so an entry whose title matches also has a matching
         * term; rank 3 only decides entries that fail the title checks.
         */
        fun searchTerms(): List<String> {
            val raw = buildList {
                add(title)
                subtitle?.let { add(it) }
                addAll(keywords)
            }
            return raw.map { it.lowercase() }
        }

        override fun toString(): String =
            "Entry(id=$id, title=$title, subtitle=$subtitle, keywords=$keywords, kind=$kind)"
    }

    // MARK: - Album entries

    fun buildAlbumEntries(albums: List<Album>): List<SearchEntry> {
        val entries = mutableListOf<SearchEntry>()
        for (album in albums) {
            val title = album.name.trim()
            if (title.isEmpty()) continue

            // A blank artist becomes null, so it is neither shown as the subtitle nor added as a
            // keyword.
            val subtitle = album.artist?.trim()?.takeIf { it.isNotEmpty() }
            val keywords = buildList {
                // Every entry carries this keyword, so the query "renlevo" matches all of them at
                // rank 3 or better.
                add("RenleVo")
                subtitle?.let { add(it) }
                album.genre?.takeIf { it.isNotBlank() }?.let { add(it) }
                album.year?.let { add(it.toString()) }
            }

            entries.add(
                SearchEntry(
                    id = album.id,
                    title = title,
                    subtitle = subtitle,
                    keywords = keywords,
                    kind = SearchEntryKind.ALBUM,
                )
            )
        }
        return entries
    }

    // MARK: - Artist entries

    fun buildArtistEntries(artists: List<Artist>): List<SearchEntry> {
        val entries = mutableListOf<SearchEntry>()
        for (artist in artists) {
            val name = artist.name.trim()
            if (name.isEmpty()) continue

            entries.add(
                SearchEntry(
                    id = artist.id,
                    title = name,
                    subtitle = null,
                    keywords = listOf("RenleVo"),
                    kind = SearchEntryKind.ARTIST,
                )
            )
        }
        return entries
    }

    // MARK: - Search

    fun searchEntries(
        entries: List<SearchEntry>,
        query: String,
        limit: Int,
    ): List<SearchEntry> {
        val normalized = query.trim().lowercase()
        if (normalized.isEmpty()) return emptyList()

        val ranked = mutableListOf<Pair<Int, SearchEntry>>()

        for (entry in entries) {

            val title = entry.title.lowercase()

            // Lower rank sorts first. For query "blue": title "Blue" is 0, "Blue Train" is 1,
            // "Kind of Blue" is 2, and a title-less match through a genre or year keyword is 3.
            val rank = when {
                title == normalized -> 0
                title.startsWith(normalized) -> 1
                title.contains(normalized) -> 2
                entry.searchTerms().any { it.contains(normalized) } -> 3
                else -> null
            }
            if (rank != null) {
                ranked.add(rank to entry)
            }
        }

        // Ties on rank are broken by lowercased title, and take keeps the first limit results. A
        // limit of 0 returns an empty list, and a negative limit makes take throw.
        return ranked.sortedWith(
            compareBy<Pair<Int, SearchEntry>> { sortKey(it) }
                .thenBy { lowerTitleKey(it) }
        ).take(limit).map { it.second }
    }

    fun parseDeepLink(uri: String): Pair<SearchEntryKind, String>? {
        val prefix = "renlevo://"
        if (!uri.startsWith(prefix)) return null

        val remainder = uri.removePrefix(prefix)
        val slashIndex = remainder.indexOf('/')

        // Must have a separator with a non-empty kind before it
        if (slashIndex <= 0) return null

        val kindToken = remainder.substring(0, slashIndex)
        val id = remainder.substring(slashIndex + 1)

        if (id.isEmpty()) return null

        val kind = SearchEntryKind.fromWire(kindToken) ?: return null
        return kind to id
    }

    // MARK: - Private helpers

    private fun sortKey(pair: Pair<Int, SearchEntry>): Int = pair.first

    private fun lowerTitleKey(pair: Pair<Int, SearchEntry>): String =
        pair.second.title.lowercase()

}
