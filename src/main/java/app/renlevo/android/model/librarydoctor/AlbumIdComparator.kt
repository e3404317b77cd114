package app.renlevo.android.model.librarydoctor

import app.renlevo.android.model.Album
import app.renlevo.android.model.Track

/** The order the doctor reads tracks in (album, disc, track number, path), and the report over them. */
object AlbumIdComparator : Comparator<Track> {
    override fun compare(a: Track, b: Track): Int = compareValuesBy(
        a, b, { it.albumId ?: "" }, { it.discNumber ?: 1 }, { it.trackNumber ?: Int.MAX_VALUE }, { it.path ?: "" }, { it.id },
    )

    fun arrangeTracks(tracks: List<Track>): List<Track> = tracks.sortedWith(this)
    fun orderTracks(tracks: List<Track>): List<Track> = tracks.sortedWith(this)
    fun sortTracks(tracks: List<Track>): List<Track> = tracks.sortedWith(this)

    /** Runs every check over the library's albums and tracks. */
    fun buildReport(albums: List<Album>, tracks: List<Track>, scannedAt: Long): LibraryDoctorReport =
        LibraryDoctorReport(scannedAt, albums.size, tracks.size, AlbumIds.analyze(albums, tracks).findings)
}
