/*
 * Formats playback times, durations, album subtitles and detail lines for album and collection
 * screens, and forwards sort-option lookups to AlbumSort. Count strings use %,d grouping and a
 * singular form for one.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumSort
import app.renlevo.android.model.LyricsTitleFormatter

object MusicFormatter {
    private val defaultFilters: List<AlbumSort> = AlbumSort.getAll()

    fun getFilters(excludeHighestRated: Boolean): List<AlbumSort> =
        AlbumSort.getOptions(excludeHighestRated)

    /**
     * Null or negative input becomes zero, and hours appear only when nonzero, e.g. 3725 gives
     * 1:02:05 and 125 gives 2:05.
     */
    fun formatPlaybackTime(seconds: Int?): String {
        val total = (seconds ?: 0).coerceAtLeast(0)
        val hours = total / 3600
        val minutes = (total % 3600) / 60
        val secs = total % 60
        return if (hours > 0) {
            "%d:%02d:%02d".format(hours, minutes, secs)
        } else {
            "%d:%02d".format(minutes, secs)
        }
    }

    /**
     * Drops leftover seconds, e.g. 3725 gives "1 hr 2 min" and 59 gives "0 min".
     */
    fun formatHoursMinutes(seconds: Int): String {
        val total = seconds.coerceAtLeast(0)
        val hours = total / 3600
        val minutes = (total % 3600) / 60
        return if (hours > 0) "$hours hr $minutes min" else "$minutes min"
    }

    /**
     * Joins a trimmed artist and the year with a middle dot; either alone stands by itself, and an
     * empty string results when both are missing.
     */
    fun albumSubtitle(album: Album): String {
        val artist = album.artist.orEmpty().trim()
        val year = album.year?.toString()
        return when {
            artist.isNotEmpty() && year != null -> "$artist \u00b7 $year"
            artist.isNotEmpty() -> artist
            year != null -> year
            else -> ""
        }
    }

    fun albumDetails(
        album: Album,
        fallbackSongCount: Int,
        trackCount: Pair<Int, Int>?
    ): List<String> = buildList {
        LyricsTitleFormatter.trimToNull(album.version)?.let { add(it) }
        addAll(album.genresList)
        // The album's songCount wins, and the fallback is used only when positive; a trackCount
        // pair overrides both, e.g. (3, 12) gives "3 of 12 tracks".
        val songCount = album.songCount ?: fallbackSongCount.takeIf { it > 0 }
        when {
            trackCount != null ->
                add("%,d of %,d tracks".format(trackCount.first, trackCount.second))
            songCount != null ->
                add(if (songCount == 1) "1 track" else "%,d tracks".format(songCount))
        }
        album.duration?.let { add(formatHoursMinutes(it)) }
    }

    fun formatAlbumCount(count: Int?): String = when {
        count == null || count <= 0 -> ""
        count == 1 -> "1 Album"
        else -> "%,d Albums".format(count)
    }

    fun collectionDetails(albums: List<Album>, counts: Pair<Int, Int>?): List<String> = buildList {
        when {
            counts != null ->
                add("%,d of %,d albums".format(counts.first, counts.second))
            albums.isNotEmpty() -> {
                val count = albums.size
                add(if (count == 1) "1 album" else "%,d albums".format(count))
            }
        }
        // Albums without a songCount add zero, so no song line appears unless some album reports
        // songs.
        val totalSongs = albums.sumOf { it.songCount ?: 0 }
        if (totalSongs > 0) {
            add(if (totalSongs == 1) "1 song" else "%,d songs".format(totalSongs))
        }
    }
}
