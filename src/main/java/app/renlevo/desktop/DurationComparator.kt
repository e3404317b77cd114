/*
 * Orders cache entries by sortKey from largest to smallest by passing b before a to compareValues,
 * so equal keys compare as 0.
 */
package app.renlevo.desktop

import kotlin.comparisons.compareValues

class DurationComparator : Comparator<DesktopViewModel.CacheEntry> {
    override fun compare(a: DesktopViewModel.CacheEntry, b: DesktopViewModel.CacheEntry): Int {
        // Descending: larger keys sort first
        return compareValues(b.sortKey(), a.sortKey())
    }
}
