/*
 * Orders tracks by title, ignoring case by lowercasing both titles, so "b" sorts after "A".
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlin.comparisons.compareValues

class TitleComparator : Comparator<Track> {
    override fun compare(a: Track, b: Track): Int = compareValues(a.title.lowercase(), b.title.lowercase())
}
