package app.renlevo.android.api.librarydoctor

import app.renlevo.android.model.Track

/**
 * What the Library Doctor backend provides. The members with defaults answer
 * "no data" for a backend that lacks them.
 */
interface LibraryDoctorBackend {
    /** Whether the backend can be asked at all. */
    val isAvailable: Boolean

    /** A page of stored songs. */
    suspend fun fetchTracks(offset: Int, limit: Int): List<Track>?

    /** Lyrics for the given paths. */
    suspend fun fetchLyricsByPath(paths: List<String>): Map<String, String>?

    /** Whether [path] is served. */
    suspend fun isServed(path: String): Boolean

    /** A page of artists; `null` by default. */
    suspend fun fetchArtists(offset: Int, limit: Int): List<LibraryDoctorStoredSong>? = null

    /** [fetchArtists] together with the page's size. */
    suspend fun fetchArtistPage(offset: Int, limit: Int): LibraryDoctorStoredSongPage? = fetchArtists(offset, limit)
        ?.let { LibraryDoctorStoredSongPage(it, it.size) }

    /** Whether [path] is already served; false for a backend that cannot answer. */
    suspend fun checkServed(path: String): Boolean = false
}
