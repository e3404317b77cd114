/*
 * Grouping over string pairs that uses the first element, lowercased, as the key for operations
 * such as eachCount.
 */
package app.renlevo.desktop

import kotlin.collections.Grouping

class LowercaseGrouping(private val source: Iterable<Pair<String, String>>) :
    Grouping<Pair<String, String>, String> {
    /**
     * For example, ("Rock", a) and ("rock", b) both fall under the key "rock".
     */
    override fun keyOf(element: Pair<String, String>): String = element.first.lowercase()
    override fun sourceIterator(): Iterator<Pair<String, String>> = source.iterator()
}
