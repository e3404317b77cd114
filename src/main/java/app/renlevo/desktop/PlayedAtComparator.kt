/*
 * Orders recorded plays newest first. The arguments are swapped, so a larger playedAtMs sorts
 * earlier, and equal times compare as 0.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.RecordedPlay

class PlayedAtComparator : Comparator<RecordedPlay> {
    override fun compare(a: RecordedPlay, b: RecordedPlay): Int {
        return compareValues(b.playedAtMs, a.playedAtMs)
    }
}
