/*
 * Offers six track sort choices, each with a display label, and returns the list ordered for the
 * chosen one. The two order-based choices only keep or reverse the input. The others use
 * comparators in which each wrapper asks its delegate first and only breaks that delegate's ties,
 * ending in a natural title comparison.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.NaturalOrder
import app.renlevo.android.model.Track

enum class TrackSort(val label: String) {
    DEFAULT_ORDER("Default Order"),
    REVERSE_ORDER("Reverse Order"),
    TITLE("Title"),
    ARTIST("Artist"),
    ALBUM("Album"),
    DATE_ADDED("Date Added");

    fun sortTracks(tracks: List<Track>): List<Track> = when (this) {
        // Returns the input list itself rather than a copy, so the caller's order is kept exactly.
        DEFAULT_ORDER -> tracks
        REVERSE_ORDER -> tracks.reversed()
        // Uses natural comparison instead of plain string order. sortedWith is stable, so tracks
        // with equal titles keep their input order.
        TITLE -> tracks.sortedWith(kotlin.Comparator { a, b -> NaturalOrder.naturalCompare(a.title, b.title) })
        // Orders by artist first, then by title when artists tie.
        ARTIST -> tracks.sortedWith(
            ArtistThenTitleComparator(kotlin.Comparator { a, b -> NaturalOrder.naturalCompare(a.artist, b.artist) })
        )
        // The nesting reads inside out: album name, then disc number, then track number, then
        // title. For example, disc 1 track 9 comes before disc 2 track 1 within the same album.
        ALBUM -> tracks.sortedWith(
            AlbumThenTitleComparator(
                TrackNumberComparator(
                    DiscNumberComparator(
                        kotlin.Comparator { a, b -> NaturalOrder.naturalCompare(a.album, b.album) }
                    )
                )
            )
        )
        // Puts the newest date first, and title breaks ties between equal dates.
        DATE_ADDED -> tracks.sortedWith(
            DateAddedThenTitleComparator(DateAddedComparator())
        )
    }


    private class ArtistThenTitleComparator(
        private val delegate: Comparator<Track>
    ) : Comparator<Track> {
        override fun compare(a: Track, b: Track): Int {
            val result = delegate.compare(a, b)
            if (result != 0) return result
            return NaturalOrder.naturalCompare(a.title, b.title)
        }
    }

    private class AlbumThenTitleComparator(
        private val delegate: Comparator<Track>
    ) : Comparator<Track> {
        override fun compare(a: Track, b: Track): Int {
            val result = delegate.compare(a, b)
            if (result != 0) return result
            return NaturalOrder.naturalCompare(a.title, b.title)
        }
    }

    private class TrackNumberComparator(
        private val delegate: Comparator<Track>
    ) : Comparator<Track> {
        override fun compare(a: Track, b: Track): Int {
            val result = delegate.compare(a, b)
            if (result != 0) return result
            // A missing track number counts as 0, which puts it ahead of any positive track number
            // on the same disc.
            val aNum = a.trackNumber ?: 0
            val bNum = b.trackNumber ?: 0
            return aNum.compareTo(bNum)
        }
    }

    private class DiscNumberComparator(
        private val delegate: Comparator<Track>
    ) : Comparator<Track> {
        override fun compare(a: Track, b: Track): Int {
            val result = delegate.compare(a, b)
            if (result != 0) return result
            // A missing disc number counts as 1, so the track groups with disc 1.
            val aDisc = a.discNumber ?: 1
            val bDisc = b.discNumber ?: 1
            return aDisc.compareTo(bDisc)
        }
    }

    // Newest first: starred date, else creation date.
    private class DateAddedComparator : Comparator<Track> {
        override fun compare(a: Track, b: Track): Int {
            // The starred date takes priority over the creation date when both exist.
            val aDate = a.starredAt ?: a.created ?: ""
            val bDate = b.starredAt ?: b.created ?: ""
            // Comparing b to a reverses the plain string order, so the larger string sorts first.
            return bDate.compareTo(aDate)
        }
    }

    private class DateAddedThenTitleComparator(
        private val delegate: Comparator<Track>
    ) : Comparator<Track> {
        override fun compare(a: Track, b: Track): Int {
            val result = delegate.compare(a, b)
            if (result != 0) return result
            return NaturalOrder.naturalCompare(a.title, b.title)
        }
    }
}
