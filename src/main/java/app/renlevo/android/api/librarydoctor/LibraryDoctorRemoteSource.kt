/*
 * Answers track and lyrics lookups through the Subsonic API, and resolves a file name through the
 * optional lyrics store's map.
 */
package app.renlevo.android.api.librarydoctor

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.Track

internal class LibraryDoctorRemoteSource(
    private val api: SubsonicApi,
    private val lyricsStore: LibraryDoctorClient?,
) : TrackSource {

    override suspend fun findTrack(id: String): Track = api.loadTrack(id)

    /**
     * Null if there is no store, no entry for the name, or the call throws.
     */
    override suspend fun findServerFileName(fileName: String): String? = runCatching {
        lyricsStore?.fetchIdMap(listOf(fileName))?.get(fileName)
    }.getOrNull()

    override suspend fun fetchLyrics(id: String): Lyrics? = api.getLyricsById(id)
}
