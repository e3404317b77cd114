/*
 * Orders releases newest first by comparing epochDay with the arguments swapped.
 */
package app.renlevo.android.model

import kotlin.comparisons.compareValues

internal class ReleaseDateComparator : Comparator<NewRelease> {
    override fun compare(a: NewRelease, b: NewRelease): Int = compareValues(b.epochDay, a.epochDay)
}
