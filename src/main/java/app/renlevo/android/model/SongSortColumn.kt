/*
 * Gives each song-table column a Track comparator. Title, artist and album use naturalCompare,
 * with a missing artist or album compared as an empty string. Duration compares numerically,
 * counting a missing duration as 0, so it sorts before any positive duration when ascending.
 */
package app.renlevo.android.model

enum class SongSortColumn(val label: String) {
    TITLE("Title"),
    ARTIST("Artist"),
    ALBUM("Album"),
    DURATION("Duration");

    fun comparator(): Comparator<Track> = when (this) {
        TITLE -> Comparator { a, b -> compareTitles(a, b) }
        ARTIST -> Comparator { a, b -> compareArtists(a, b) }
        ALBUM -> Comparator { a, b -> compareAlbums(a, b) }
        DURATION -> Comparator { a, b -> compareDurations(a, b) }
    }

    private fun compareTitles(x: Track, y: Track): Int =
        naturalCompare(x.title, y.title)

    private fun compareArtists(x: Track, y: Track): Int =
        naturalCompare(x.artist ?: "", y.artist ?: "")

    private fun compareAlbums(x: Track, y: Track): Int =
        naturalCompare(x.album ?: "", y.album ?: "")

    private fun compareDurations(x: Track, y: Track): Int =
        (x.duration ?: 0).compareTo(y.duration ?: 0)
}
