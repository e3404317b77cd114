/*
 * Sorts leftover section buckets by key alone, ignoring their album lists.
 */
package app.renlevo.android.model

/** Orders section buckets by key. */
class SectionKeyComparator : Comparator<Map.Entry<String, List<Album>>> {
    /**
     * Plain String order, so comparison is case-sensitive.
     */
    override fun compare(a: Map.Entry<String, List<Album>>, b: Map.Entry<String, List<Album>>): Int = compareValues(a.key, b.key)
}
