/*
 * Orders artists by name without regard to letter case, so "abba" and "ABBA" compare equal.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Artist

class ArtistNameComparator : Comparator<Artist> {
    override fun compare(a: Artist, b: Artist): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
