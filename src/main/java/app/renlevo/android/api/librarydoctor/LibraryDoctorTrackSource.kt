package app.renlevo.android.api.librarydoctor

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.TrackSearchClient
import app.renlevo.android.model.Track

/**
 * [LibraryDoctorBackend] that reads tracks and lyrics through [SubsonicApi] and,
 * when one is given, reads stored songs and id mappings from [fallback].
 *
 * Track paging is done by [TrackSearchClient].
 *
 * @param api The [SubsonicApi] which supplies tracks and lyrics from the server.
 * @param fallback The optional backend for id mappings and stored songs; when it is null
 * those calls return empty or null results.
 * @param fallbackEnabled Reported as [isAvailable].
 */
class LibraryDoctorTrackSource(
    private val api: SubsonicApi,
    private val fallback: LibraryDoctorClient? = null,
    private val fallbackEnabled: Boolean = false,
) : LibraryDoctorBackend {

    /**
     * Reports only the flag, so this can be true even when no fallback was given.
     */
    override val isAvailable: Boolean get() = fallbackEnabled

    /** One reusable pager for scanning the whole library in sequence. */
    private val trackPager = TrackSearchClient(api)

    override suspend fun fetchTracks(offset: Int, size: Int): List<Track> =
        trackPager.loadTracks(offset, size, emptyList())

    /**
     * Empty map when there is no fallback or it gives back null.
     */
    override suspend fun fetchLyricsByPath(paths: List<String>): Map<String, String> =
        fallback?.fetchIdMap(paths).orEmpty()

    /**
     * True when the server returns lyrics for the track with at least one
     * non-blank line. Missing lyrics count as not served.
     */
    override suspend fun isServed(id: String): Boolean =
        api.getLyricsById(id)?.lines?.any { it.text.isNotBlank() } == true

    /**
     * False when the server returns no lyrics, as well as when the word-timing flag is not true.
     */
    override suspend fun checkServed(id: String): Boolean =
        api.getLyricsById(id)?.serverHasWordTiming == true

    override suspend fun fetchArtists(offset: Int, size: Int): List<LibraryDoctorStoredSong>? =
        fetchArtistPage(offset, size)?.songs

    /**
     * Null, not an empty page, when there is no fallback or it returns no page.
     */
    override suspend fun fetchArtistPage(offset: Int, size: Int): LibraryDoctorStoredSongPage? {
        val fb = fallback ?: return null
        val p = fb.fetchPage(offset, size) ?: return null
        val songs = p.rows.map {
            LibraryDoctorStoredSong(
                id = it.songId,
                path = it.filePath,
                hasEmbeddedLyrics = LibraryDoctorStoredSong.isNonEmptyJson(it.json),
            )
        }
        // The row count comes from the fallback's rowsSent, not from songs.size.
        return LibraryDoctorStoredSongPage(songs, p.rowsSent)
    }
}
