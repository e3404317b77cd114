/*
 * Wraps a Subsonic-style server API: each call builds string query parameters, gets raw JSON text
 * from fetchRawResponse, decodes it with a kotlinx.serialization payload serializer on
 * Dispatchers.Default, and maps the DTOs into model objects through DtoMapper. The companion's
 * reachability probe needs no instance or credentials.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.RandomSongsPayload
import app.renlevo.android.api.dto.SimilarSongs2Payload
import app.renlevo.android.api.dto.SonicMatchPayload
import app.renlevo.android.api.dto.Starred2Payload
import app.renlevo.android.api.mapping.DtoMapper
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.SessionTracker
import app.renlevo.android.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

class SubsonicApi(
    private val httpClient: OkHttpClient,
    private val baseUrl: String,
    private val sessionTracker: SessionTracker,
    private val serverConfig: ServerConfig,
    private val username: String,
    private val password: String,
) {
    companion object {
        // Checks on the IO dispatcher whether the server at [url] answers.
        suspend fun isReachable(url: String, client: OkHttpClient): Boolean =
            withContext(Dispatchers.IO) {
                // runCatching turns any thrown exception, such as a malformed URL rejected by
                // Request.Builder or a network failure, into false; use closes the response, and
                // only a 2xx status counts as reachable.
                runCatching {
                    client.newCall(Request.Builder().url(url).build()).execute().use { it.isSuccessful }
                }.getOrDefault(false)
            }
    }

    private val mutex     = Mutex()

    /**
     * Decodes one getStarred2 response and maps its artist, album and song lists into a single
     * SearchResults.
     */
    private suspend fun getStarred(folderIds: List<String>): SearchResults {
        val params = musicFolderParams(folderIds)
        val raw = fetchRawResponse("getStarred2", folderIds = params)

        // JSON parsing is CPU work, so it runs on Default rather than the caller's dispatcher.
        val payload = withContext(Dispatchers.Default) {
            Json.decodeFromString(Starred2Payload.serializer(), raw)
        }
        return SearchResults(
            artists = payload.starred2.artist.map { DtoMapper.toArtist(it) },
            albums  = payload.starred2.album.map  { DtoMapper.toAlbum(it) },
            tracks  = payload.starred2.song.map   { DtoMapper.toTrack(it) },
        )
    }

    suspend fun getRandomSongs(size: Int = 50, musicFolderId: String? = null, genre: String? = null, folderIds: List<String> = emptyList()): List<Track> {
        val extra = mutableMapOf<String, String>()
        // size is always sent, while genre is added only when non-blank, so genre = "  " sends no
        // genre filter.
        extra["size"] = size.toString()
        if (!genre.isNullOrBlank()) extra["genre"] = genre
        // Both the folderIds list and the single musicFolderId go into musicFolderParams, and its
        // result is passed as the separate folder argument.
        val params = musicFolderParams(folderIds, musicFolderId)
        val raw = fetchRawResponse("getRandomSongs", extra, params)
        val payload = withContext(Dispatchers.Default) {
            Json.decodeFromString(RandomSongsPayload.serializer(), raw)
        }
        return payload.randomSongs.song.map { DtoMapper.toTrack(it) }
    }

    /**
     * Tracks similar to the given ID, via getSimilarSongs2.
     */
    suspend fun getSimilarSongs(id: String, count: Int): List<Track> {
        // Unlike the random and starred calls, this request carries no music folder filter.
        val extra  = mapOf("id" to id, "count" to count.toString())
        val raw = fetchRawResponse("getSimilarSongs2", extra)
        val payload = withContext(Dispatchers.Default) {
            Json.decodeFromString(SimilarSongs2Payload.serializer(), raw)
        }
        return payload.similarSongs2.song.map { DtoMapper.toTrack(it) }
    }

    /**
     * Sonically similar tracks for [id], via getSonicSimilarTracks.
     */
    suspend fun getSonicSimilarTracks(id: String, count: Int): List<Track> {
        val extra = mapOf("id" to id, "count" to count.toString())
        val raw = fetchRawResponse("getSonicSimilarTracks", extra)
        val payload = withContext(Dispatchers.Default) {
            Json.decodeFromString(SonicMatchPayload.serializer(), raw)
        }
        // Each sonicMatch element wraps its song in entry, which is unwrapped before mapping.
        return payload.sonicMatch.map { DtoMapper.toTrack(it.entry) }
    }

}
