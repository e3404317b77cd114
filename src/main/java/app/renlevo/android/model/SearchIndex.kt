package app.renlevo.android.model

/**
 * Search index over a list of rows for the library search.
 *
 * Each row's three fields are extracted once at construction and stored in parallel
 * `String` arrays; [matchingIndices] then scans those arrays on every query with no
 * per-row allocation.
 *
 * Generic over the row type; the field selectors decide what the three fields are.
 */
class SearchIndex<R : Any>(
    rows: List<R>,
    title: (R) -> String,
    artist: (R) -> String,
    album: (R) -> String,
) {
    // Three parallel field arrays (one element per row), built once and reused for every query.
    private val titleLc = Array(rows.size) { title(rows[it]) }
    private val artistLc = Array(rows.size) { artist(rows[it]) }
    private val albumLc = Array(rows.size) { album(rows[it]) }

    /**
     * Ascending row indices for which [any] returns true for any indexed field and [q].
     * [any] receives the field as extracted, so the caller picks the matching rule.
     */
    fun matchingIndices(q: String, any: (field: String, q: String) -> Boolean): List<Int> {
        // Filled in row order, so the result is ascending. No rows or no matches give an empty
        // list.
        val out = ArrayList<Int>()
        for (i in titleLc.indices) {
            // Short-circuits: once a field matches, the row's remaining fields are not tested.
            if (any(titleLc[i], q) || any(artistLc[i], q) || any(albumLc[i], q)) {
                out.add(i)
            }
        }
        return out
    }

    /**
     * With either matcher an empty query matches every row, since every string contains the empty
     * string.
     */
    companion object {
        /**
         * Case-insensitive matcher for [matchingIndices]: the field contains the query,
         * ignoring case. Kept as a shared function value so callers don't allocate a new one.
         */
        val ignoreCaseMatcher: (String, String) -> Boolean = { field, qLc -> field.contains(qLc, ignoreCase = true) }

        /** Case-sensitive matcher for [matchingIndices]. @see ignoreCaseMatcher */
        val caseSensitiveMatcher: (String, String) -> Boolean = { raw, kw -> raw.contains(kw) }
    }
}
