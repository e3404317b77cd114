/*
 * Wraps another comparator and orders releases by title only when it reports a tie.
 */
package app.renlevo.android.model

import kotlin.comparisons.compareValues

/** Breaks ties of [comparator] by comparing titles. */
internal class TitleTiebreakComparator(private val comparator: Comparator<NewRelease>) : Comparator<NewRelease> {
    override fun compare(a: NewRelease, b: NewRelease): Int {
        val c = comparator.compare(a, b)
        return if (c != 0) {
            c
        } else {
            // Titles compare in plain case-sensitive string order, so uppercase sorts before
            // lowercase.
            compareValues(a.title, b.title)
        }
    }
}
