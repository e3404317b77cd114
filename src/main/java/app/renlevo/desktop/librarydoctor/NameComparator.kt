/*
 * Orders found lyrics alphabetically by song title, ignoring letter case.
 */
package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.librarydoctor.LyricsFound

internal class NameComparator : Comparator<LyricsFound> {
    /**
     * Titles that differ only in case compare as equal (0).
     */
    override fun compare(
        a: LyricsFound,
        b: LyricsFound,
    ): Int = compareValues(a.song.title.lowercase(), b.song.title.lowercase())
}
