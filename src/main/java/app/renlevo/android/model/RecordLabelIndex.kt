package app.renlevo.android.model

import java.text.Normalizer

/**
 * Record-label browsing: distinct labels, album count per label, and
 * label search.
 */
object RecordLabelIndex {

    /**
     * Canonical form of a label for grouping only -- NOT the display form.
     * Trimmed and case-folded one character at a time (upper case, then
     * lower case), so spellings that differ only by case share one row.
     */
    fun normalizeLabel(s: String): String {
        val trimmed = s.trim()
        // Per-character fold: the result has the trimmed string's length.
        return buildString(trimmed.length) {
            // Folding through upper case first merges characters that share one capital, e.g.
            // final 'ς' and 'σ' both become 'σ'.
            trimmed.forEach { ch -> append(ch.uppercaseChar().lowercaseChar()) }
        }
    }

    /**
     * Groups [albums] into label entries with a distinct album count per
     * label, deduping albums by id so an album reported twice counts once.
     * Case variants collapse into ONE row that displays the most frequent
     * original spelling, ties broken by code point order. Sorted by display
     * name in natural order.
     */
    fun buildLabelEntries(albums: List<Album>): List<RecordLabelEntry> {
        val seenIds = HashSet<String>()
        val counts = LinkedHashMap<String, Int>()
        val variants = HashMap<String, HashMap<String, Int>>()
        for (album in albums) {
            // Only the first album with a given id is counted, even if a later copy lists
            // different labels.
            if (!seenIds.add(album.id)) continue
            // Per-album key set, so an album listing both "Sony" and "SONY" adds 1 to that row,
            // not 2.
            val labelsOnWork = HashSet<String>()
            for (label in album.recordLabels) {
                // Blank labels are skipped; otherwise they would all normalize to "" and form one
                // row.
                if (label.isBlank()) continue
                val key = normalizeLabel(label)
                if (!labelsOnWork.add(key)) continue
                counts[key] = (counts[key] ?: 0) + 1
                val tally = variants.getOrPut(key) { HashMap() }
                // Tallies albums per exact spelling as given, untrimmed, which picks the display
                // name below.
                tally[label] = (tally[label] ?: 0) + 1
            }
        }
        // Each row's count is distinct albums: three albums tagged "Sony", "SONY", "sony" give one
        // row of 3.
        return counts.map { (key, n) ->
            // HashMap iteration order is unspecified; sort the variants by
            // count descending, then code point, so the displayed spelling
            // is deterministic.
            val display = variants[key].orEmpty().entries
                .sortedWith { first, second -> compareEntries(first, second) }
                .firstOrNull()?.key ?: key
            RecordLabelEntry(name = display, albumCount = n)
        }.sortedWith { first, second -> compareLabelEntries(first, second) }
    }

    /** Case- and accent-insensitive substring filter for label search. */
    fun filterLabelEntries(
        entries: List<RecordLabelEntry>,
        query: String
    ): List<RecordLabelEntry> {
        // Both sides lose combining marks and are lowercased, so "cafe" finds "Café".
        val needle = query.trim().stripPunctuationAccents()
        // An empty or whitespace-only query returns every entry unfiltered.
        if (needle.isEmpty()) return entries
        return entries.filter { it.name.stripPunctuationAccents().contains(needle) }
    }

    /**
     * Full-library label build: walks every album (via [fetchPage], see
     * [LibraryWalker.walkLibrary]) and aggregates in memory.
     */
    suspend fun loadLabelEntries(
        pageSize: Int = 500,
        fetchPage: suspend (offset: Int, size: Int) -> List<Album>
    ): List<RecordLabelEntry> =
        buildLabelEntries(LibraryWalker.walkLibrary(pageSize, fetchPage).albums)

    /**
     * Decompose to NFD, drop the combining marks, fold to lowercase.
     */
    private fun String.stripPunctuationAccents(): String =
        Normalizer.normalize(this, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase()

    /** Code-point comparison, no collator (String.compareTo compares UTF-16 units). */
    private fun compareCodePoints(a: String, b: String): Int {
        var ia = 0
        var ib = 0
        // Steps by whole code points, so a surrogate pair is compared as one character.
        while (ia < a.length && ib < b.length) {
            val ca = a.codePointAt(ia)
            val cb = b.codePointAt(ib)
            if (ca != cb) return ca.compareTo(cb)
            ia += Character.charCount(ca)
            ib += Character.charCount(cb)
        }
        // Equal so far: the string with characters left sorts after, e.g. "Ab" before "Abc".
        return (a.length - ia).compareTo(b.length - ib)
    }

    /** Count descending, then code point ascending. */
    private fun compareEntries(
        a: Map.Entry<String, Int>,
        b: Map.Entry<String, Int>
    ): Int {
        // Arguments are swapped so higher counts come first.
        if (a.value != b.value) return b.value.compareTo(a.value)
        return compareCodePoints(a.key, b.key)
    }

    /** Natural order, then code point ascending. */
    private fun compareLabelEntries(a: RecordLabelEntry, b: RecordLabelEntry): Int {
        val n = NaturalOrder.naturalCompare(a.name, b.name)
        // Breaks ties between names the natural order calls equal, so the sort result is fixed.
        return if (n != 0) n else compareCodePoints(a.name, b.name)
    }
}
