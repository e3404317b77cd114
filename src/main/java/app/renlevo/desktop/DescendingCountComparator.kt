/*
 * Orders map entries by their Int value, largest first; equal values tie.
 */
package app.renlevo.desktop

class DescendingCountComparator<T> : Comparator<Map.Entry<T, Int>> {
    override fun compare(a: Map.Entry<T, Int>, b: Map.Entry<T, Int>): Int =
        b.value.compareTo(a.value)
}
