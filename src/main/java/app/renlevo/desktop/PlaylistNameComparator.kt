/*
 * Orders playlists by name, ignoring case by lowercasing both names, so "abc" and "ABC" compare
 * equal.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Playlist
import kotlin.comparisons.compareValues

class PlaylistNameComparator : Comparator<Playlist> {
    override fun compare(a: Playlist, b: Playlist): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
