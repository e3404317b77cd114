/*
 * Folds a list of albums into one entry per artist, then sorts the entries by name. A first pass
 * fills parallel maps under one key per artist: the artist id, or the lowercased name when the
 * album has no id. A list keeps the order in which keys were first seen. A second pass turns each
 * key into an Artist, and the result is sorted case-insensitively.
 */
package app.renlevo.android.model

import java.util.Comparator
import java.util.Locale

/**
 * Aggregates an already-loaded album list into an A-Z artist index.
 *
 * Pure JVM: no Android / Compose dependency.
 */
object ArtistGrouper {

    fun groupArtists(albums: List<Album>): List<Artist> {
        val order = ArrayList<String?>()
        val names = LinkedHashMap<String?, String?>()
        val artistIds = LinkedHashMap<String?, String?>()
        val counts = LinkedHashMap<String?, Int?>()
        val covers = LinkedHashMap<String?, String?>()

        for (album in albums) {
            val name = album.artist.orEmpty().trim()
            if (name.isEmpty()) continue
            // Albums that lack an id merge by case-folded name, so "Abba" and "ABBA" become one
            // artist, named as in whichever album came first.
            val key: String = album.artistId ?: ("name:" + name.lowercase(Locale.ROOT))

            if (names.get(key) == null) {
                order.add(key)
                names.put(key, name)
                artistIds.put(key, album.artistId ?: ("offline-artist:" + name))
            }
            counts.put(key, (counts.get(key) ?: 0) + 1)
            // The cover is the first non-null coverArtId among that artist's albums.
            if (covers.get(key) == null) {
                val coverArtId = album.coverArtId
                if (coverArtId != null) {
                    covers.put(key, coverArtId)
                }
            }
        }

        val grouped = ArrayList<Artist>()
        for (key in order) {
            val name = names.get(key)
            val id = artistIds.get(key)
            if (name == null || id == null) continue
            grouped.add(
                Artist(
                    id = id,
                    name = name,
                    albumCount = counts.get(key),
                    coverArtId = covers.get(key),
                ),
            )
        }
        // The sort is stable, so names that are equal ignoring case keep their first-seen order.
        return grouped.sortedWith(NameComparator(String.CASE_INSENSITIVE_ORDER))
    }

    private class NameComparator(
        private val comparator: Comparator<in String>?,
    ) : Comparator<Artist?> {
        override fun compare(o1: Artist?, o2: Artist?): Int {
            return comparator!!.compare(o1!!.name, o2!!.name)
        }
    }
}
