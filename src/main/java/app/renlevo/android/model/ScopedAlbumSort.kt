package app.renlevo.android.model

enum class ScopedAlbumSort(val label: String) {
    ALPHABETICAL("alphabetical"),
    ARTIST("artist"),
    YEAR_NEWEST("yearNewest"),
    YEAR_OLDEST("yearOldest"),
    SUBGENRE("subgenre"),
    RECENTLY_ADDED("recentlyAdded"),
    MOST_PLAYED("mostPlayed"),
    HIGHEST_RATED("highestRated");

    data class Context(val pageGenre: String?, val treeRule: Separator?) {
        companion object { val EMPTY = Context(null, null) }
    }

    val isAlphabetical: Boolean get() = this == ALPHABETICAL

    /** Display label; `treeRuleSet` controls [SUBGENRE]'s "Subgenre"/"Genre" naming. */
    fun displayName(treeRuleSet: Boolean): String = when (this) {
        ALPHABETICAL -> "Alphabetical"
        ARTIST -> "Artist"
        YEAR_NEWEST -> "Year, newest first"
        YEAR_OLDEST -> "Year, oldest first"
        SUBGENRE -> if (treeRuleSet) "Subgenre" else "Genre"
        RECENTLY_ADDED -> "Recently Added"
        MOST_PLAYED -> "Most Played"
        HIGHEST_RATED -> "Highest Rated"
    }

    /**
     * Multi-key sort: each key is compared in its own direction, then ties are broken
     * by sortKey ascending and finally by incoming order.
     */
    fun sortAlbums(albums: List<Album>, ctx: Context): List<Album> {
        // Alphabetical keeps the incoming order unchanged.
        if (isAlphabetical) return albums
        // Labels and timestamps are computed once per album and looked up by index, not recomputed
        // on every comparison.
        val groups = if (this == SUBGENRE) albums.map { groupLabel(it, ctx) } else emptyList()
        val created = if (this == RECENTLY_ADDED) albums.map { TimestampParser.parseTimestamp(it.created) } else emptyList()
        // Sorting indices rather than albums lets compare() end with the original position, so
        // albums with equal keys keep their incoming order.
        return albums.indices
            .sortedWith { a, b -> compare(a, b, albums, groups, created) }
            .map { albums[it] }
    }

    private fun compare(a: Int, b: Int, albums: List<Album>, groups: List<String?>, created: List<Long?>): Int {
        val x = albums[a]; val y = albums[b]
        // SUBGENRE compares its group labels first, then falls back to the artist ordering.
        var r = if (this == SUBGENRE) compareStrings(groups[a], groups[b]) else 0
        if (r == 0) {
            r = when (this) {
                ALPHABETICAL -> 0
                ARTIST, SUBGENRE -> {
                    var c = compareArtists(x, y)
                    if (c != 0) c else {
                        // Artist ties fall back to year, oldest first, then sortKey.
                        c = compareYears(x, y, newestFirst = false)
                        if (c != 0) c else compareSortKeys(x, y)
                    }
                }
                YEAR_NEWEST -> {
                    val c = compareYears(x, y, newestFirst = true)
                    if (c != 0) c else compareSortKeys(x, y)
                }
                YEAR_OLDEST -> {
                    val c = compareYears(x, y, newestFirst = false)
                    if (c != 0) c else compareSortKeys(x, y)
                }
                RECENTLY_ADDED -> {
                    val c = compareNullable(created[a], created[b])
                    if (c != 0) c else compareSortKeys(x, y)
                }
                MOST_PLAYED -> {
                    // A missing play count is treated as 0, so it ranks with unplayed albums
                    // instead of last.
                    val c = compareNullable(x.playCount ?: 0, y.playCount ?: 0)
                    if (c != 0) c else compareSortKeys(x, y)
                }
                HIGHEST_RATED -> {
                    val c = compareNullable(x.userRating, y.userRating)
                    if (c != 0) c else compareSortKeys(x, y)
                }
            }
        }
        // Final tie-break: the incoming order, so equal keys keep their order.
        return if (r != 0) r else a.compareTo(b)
    }

    private fun compareSortKeys(x: Album, y: Album): Int =
        NaturalOrder.naturalCompare(x.sortKey, y.sortKey)

    private fun compareArtists(x: Album, y: Album): Int {
        // A missing artist compares as an empty name; the comparison ignores case.
        val ax = (x.artist ?: "").lowercase()
        val ay = (y.artist ?: "").lowercase()
        return NaturalOrder.naturalCompare(ax, ay)
    }

    /**
     * Descending compare where a missing value sorts last (timestamp, play count, rating).
     */
    private fun <T : Comparable<T>> compareNullable(a: T?, b: T?): Int = when {
        a == null && b == null -> 0
        a == null -> 1
        b == null -> -1
        a == b -> 0
        else -> if (a > b) -1 else 1
    }

    /**
     * Ascending natural compare where a missing value sorts last.
     */
    private fun compareStrings(a: String?, b: String?): Int = when {
        a == null && b == null -> 0
        a == null -> 1
        b == null -> -1
        else -> NaturalOrder.naturalCompare(a, b)
    }

    private fun compareYears(x: Album, y: Album, newestFirst: Boolean): Int {
        val xn = extractYear(x); val yn = extractYear(y)
        // Unknown year sorts LAST under either direction.
        return when {
            xn == null && yn == null -> 0
            xn == null -> 1
            yn == null -> -1
            xn == yn -> 0
            newestFirst -> if (xn > yn) -1 else 1
            else -> if (xn < yn) -1 else 1
        }
    }

    companion object {
        val all = listOf(ALPHABETICAL, ARTIST, YEAR_NEWEST, YEAR_OLDEST, SUBGENRE, RECENTLY_ADDED, MOST_PLAYED, HIGHEST_RATED)

        /**
         * A null or unknown label falls back to ALPHABETICAL.
         */
        fun fromLabel(label: String?): ScopedAlbumSort = entries.firstOrNull { it.label == label } ?: ALPHABETICAL

        /** The tree rule as a [Separator]; null when not enabled. */
        fun createTreeRule(enabled: Boolean, treeMode: String?, separator: String?): Separator? {
            if (!enabled) return null
            // Any treeMode other than "symbols", including null, uses the literal separator.
            return if (treeMode == "symbols") Separator.SymbolsSeparator
            else Separator.LiteralSeparator(separator ?: " - ")
        }

        /**
         * Release date key as yyyymmdd (month/day default to 1, or yyyy0000 when no date on
         * that year has a month or day); null when no positive year is known.
         */
        fun extractYear(a: Album): Int? {
            // Zero or negative years count as unknown.
            fun positive(value: Int?): Int? = value?.takeIf { it > 0 }
            val base = positive(a.originalReleaseDate?.year)
                ?: positive(a.releaseDate?.year)
                ?: positive(a.year)
                ?: return null
            for (d in listOf(a.originalReleaseDate, a.releaseDate)) {
                // Month and day come only from a date whose year matches the chosen year, e.g.
                // original 1975 with no month plus release 1999-05 gives 19750000.
                if (d != null && d.year == base && (d.month != null || d.day != null)) {
                    // Example: year 1999, month 3, no day gives 19990301.
                    return base * 10000 + (d.month ?: 1) * 100 + (d.day ?: 1)
                }
            }
            // A year with no month or day, e.g. 1999, gives 19990000, which sorts before every
            // dated 1999 key.
            return base * 10000
        }

        /** The subgenre label an album groups under for [Context]; null when none applies. */
        fun groupLabel(album: Album, ctx: Context): String? {
            val labels = album.genresList.map { it.trim() }.filter { it.isNotEmpty() }
            val page = ctx.pageGenre ?: return minLabel(labels)
            // The page's own genre is never offered as a group.
            val candidates = labels.filter { !equalsIgnoreCase(it, page) }
            val rule = ctx.treeRule ?: return minLabel(candidates)
            // Labels below the page come first, e.g. page "Rock" with " - " picks "Rock - Indie".
            val under = candidates.filter { label -> splitByRule(label, rule).any { equalsIgnoreCase(it, page) } }
            minLabel(under)?.let { return it }
            // Otherwise labels that are ancestors of the page are dropped, e.g. page "Rock - Indie
            // - Lo-fi" drops "Rock" and "Rock - Indie".
            val cuts = splitByRule(page, rule)
            return minLabel(candidates.filter { label -> cuts.none { equalsIgnoreCase(it, label) } })
        }

        /**
         * Every leading sub-phrase of `genre` under `rule`, without the whole genre.
         * Literal: each prefix of the separator-joined words. Symbols: the second part of
         * every word split but the last.
         */
        fun splitByRule(genre: String, rule: Separator): List<String> = when (rule) {
            is Separator.LiteralSeparator -> {
                val sep = rule.separator
                // An empty separator yields no sub-phrases.
                if (sep.isEmpty()) emptyList() else {
                    // Example: "Rock - Indie - Lo-fi" with " - " gives "Rock" and "Rock - Indie";
                    // the whole genre is left out.
                    val words = genre.split(sep).map { it.trim() }.filter { it.isNotEmpty() }
                    if (words.size <= 1) emptyList() else {
                        val out = ArrayList<String>()
                        var prefix = ""
                        for (word in words.dropLast(1)) {
                            prefix = if (prefix.isEmpty()) word else prefix + sep + word
                            out.add(prefix)
                        }
                        out
                    }
                }
            }
            Separator.SymbolsSeparator -> GenreGrouper.splitWords(genre).dropLast(1).map { it.second }
        }

        private fun equalsIgnoreCase(a: String, b: String): Boolean = a.equals(b, ignoreCase = true)

        private fun minLabel(labels: List<String>): String? =
            labels.minWithOrNull { a, b -> compareText(a, b) }

        private fun compareText(a: String, b: String): Int = NaturalOrder.naturalCompare(a, b)
    }
}
