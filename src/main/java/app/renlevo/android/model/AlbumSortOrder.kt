package app.renlevo.android.model

/**
 * Album list sort order. YEAR sorts newest-first with null years last, then by album name;
 * ALPHABETICAL sorts A→Z by the album sort key. Both are stable; ties keep the incoming order.
 */
enum class AlbumSortOrder(val label: String) {
    YEAR_NEWEST("Newest First"),
    YEAR_OLDEST("Oldest First"),
    NAME("Alphabetical"),
    YEAR("Year"),                  // newest-first, null last
    ALPHABETICAL("Alphabetical"),  // A→Z by sort key
    ;

    fun sortAlbums(list: List<Album>): List<Album> = when (this) {
        // false sorts before true, so null years go last. The MIN_VALUE substitute never decides
        // order between dated albums. Example: 2021, 2019, null.
        YEAR -> list.sortedWith(
            compareBy<Album> { it.year == null }
                .thenByDescending { it.year ?: Int.MIN_VALUE }
                .thenComparator { a, b -> a.name.naturalCompareTo(b.name) },
        )
        // sortedWith is stable, so albums with equal keys keep their incoming order.
        ALPHABETICAL -> list.sortedWith { a, b -> a.sortKey.naturalCompareTo(b.sortKey) }
        NAME -> list.sortedWith { a, b -> NaturalOrder.naturalCompare(a.sortKey, b.sortKey) }
        YEAR_NEWEST, YEAR_OLDEST -> {
            val allNull = list.all { it.year == null }
            // With no year on any album, both year orders fall back to name order.
            if (allNull) {
                list.sortedWith { a, b -> NaturalOrder.naturalCompare(a.sortKey, b.sortKey) }
            } else {
                val ascending = this == YEAR_OLDEST
                list.withIndex()
                    .sortedWith { a, b ->
                        val aKey = a.value.sortableDate ?: a.value.year?.let { it * 10000 }
                        val bKey = b.value.sortableDate ?: b.value.year?.let { it * 10000 }
                        val aIsNull = aKey == null
                        val bIsNull = bKey == null
                        when {
                            // Undated albums go last in both directions; two undated ones keep
                            // input order.
                            aIsNull && !bIsNull -> 1
                            !aIsNull && bIsNull -> -1
                            aIsNull || bIsNull -> a.index.compareTo(b.index)
                            else -> {
                                val aYear = aKey!! / 10000
                                val bYear = bKey!! / 10000
                                if (aYear != bYear) {
                                    if (ascending) (aKey / 10000).compareTo(bKey / 10000)
                                    else (bKey / 10000).compareTo(aKey / 10000)
                                } else {
                                    val aHasPartial = hasPartialDate(aKey)
                                    val bHasPartial = hasPartialDate(bKey)
                                    // Within one year, an album with month or day goes before a
                                    // year-only one, whichever direction.
                                    if (aHasPartial != bHasPartial) {
                                        if (aHasPartial) -1 else 1
                                    } else if (aKey != bKey) {
                                        if (ascending) aKey.compareTo(bKey) else bKey.compareTo(aKey)
                                    } else {
                                        // Identical keys keep their input order.
                                        a.index.compareTo(b.index)
                                    }
                                }
                            }
                        }
                    }
                    .map { it.value }
            }
        }
    }

    companion object {
        val Default = YEAR
    }

    // True when the key carries more than the year (year * 10000 + month/day part).
    private fun hasPartialDate(yyyymmdd: Int): Boolean = yyyymmdd % 10000 != 0
}

/** Natural order of two names (numbers by value), as [naturalCompare] gives it. */
private fun String.naturalCompareTo(other: String): Int = naturalCompare(this, other)
