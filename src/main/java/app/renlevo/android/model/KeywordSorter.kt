package app.renlevo.android.model

// Rows matching a keyword come first, ordered by keyword rank (first keyword = highest precedence);
// the remaining rows follow in secondary order.
object KeywordSorter {

    fun <T> sortByKeywords(
        items: List<T>,
        title: (T) -> String,
        keywords: List<String>?,
        secondary: Comparator<in T>,
        matchFirst: Boolean,
    ): List<T> {
        // In this mode keywords pick items, instead of each item looking up its keyword.
        if (matchFirst) return sortMatchingFirst(items, title, keywords, secondary)
        if (keywords.isNullOrEmpty()) return items.sortedWith(secondary)
        // Each variant of a keyword maps to the first keyword index that produced it.
        val keyMap = HashMap<String, Int>()
        // putIfAbsent keeps the earliest keyword index when two keywords share a variant.
        keywords.forEachIndexed { i, k -> IdNormalizer.variants(k).forEach { keyMap.putIfAbsent(it, i) } }
        val ranked = ArrayList<Pair<Int, T>>()
        val rest = ArrayList<T>()
        fun findKw(item: T): Int? {
            // The first title variant found in keyMap sets the rank, even if a later variant maps
            // to a lower index.
            for (v in IdNormalizer.variants(title(item))) keyMap[v]?.let { return it }
            return null
        }
        for (item in items) {
            val idx = findKw(item)
            if (idx != null) ranked.add(idx to item) else rest.add(item)
        }
        // sortedBy is stable, so items with the same keyword rank keep their input order.
        return ranked.sortedBy { it.first }.map { it.second } + rest.sortedWith(secondary)
    }

    // Keywords-first mode: each keyword pulls the first item it names to the front, in keyword order.
    // Keywords that match nothing are skipped; the remaining items are sorted by [secondary].
    fun <T> sortMatchingFirst(
        items: List<T>,
        title: (T) -> String,
        keywords: List<String>?,
        secondary: Comparator<in T>,
    ): List<T> {
        if (keywords.isNullOrEmpty()) return items.sortedWith(secondary)
        val keyMap = HashMap<String, Int>()
        // putIfAbsent makes each variant point at the earliest item, so a keyword pulls only the
        // first item it matches.
        items.forEachIndexed { i, item -> IdNormalizer.variants(title(item)).forEach { keyMap.putIfAbsent(it, i) } }
        val matchedIdx = HashSet<Int>()
        val ranked = ArrayList<T>(keywords.size)
        for (kw in keywords) {
            val i = IdNormalizer.variants(kw).firstNotNullOfOrNull { keyMap[it] } ?: continue
            if (!matchedIdx.add(i)) continue
            ranked.add(items[i])
        }
        // Pulled items are removed by index, so equal items elsewhere in the list stay in rest.
        val rest = items.filterIndexed { i, _ -> i !in matchedIdx }
        return ranked + rest.sortedWith(secondary)
    }
}
