/*
 * Wraps calls to a Subsonic-style server. Each load method fetches a raw response through
 * fetchRawResponse, decodes the JSON on the Default dispatcher, and maps the DTOs to model types
 * with DtoMapper. loadTracksPaged builds on loadTracksByGenre by calling it repeatedly with
 * growing offsets. search optionally routes getStarred through a DurableCache keyed by server,
 * user and ids.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.GenresPayload
import app.renlevo.android.api.dto.SongPayload
import app.renlevo.android.api.dto.SongsByGenrePayload
import app.renlevo.android.api.mapping.DtoMapper
import app.renlevo.android.model.DurableCache
import app.renlevo.android.model.Genre
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.StarredTimeoutException
import app.renlevo.android.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class SubsonicApi(
    private val httpClient: OkHttpClient,
    private val baseUrl: String,
    private val username: String,
    private val password: String,
    private val searchCache: DurableCache? = null,
) {
    private val credentials = SubsonicUrlBuilder(baseUrl, username, password)

    private val mutex = Mutex()

    internal var availabilityOverride: Boolean? = null

    suspend fun loadGenres(): List<Genre> {
        val raw = fetchRawResponse("getGenres")
        // Decoding runs on Dispatchers.Default, so parsing a large payload does not occupy the
        // caller's dispatcher.
        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString(GenresPayload.serializer(), raw)
        }
        return payload.genres.genre.map { DtoMapper.toGenre(it) }
    }



    suspend fun loadTrack(id: String): Track {
        val raw = fetchRawResponse("getSong", mapOf("id" to id))
        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString(SongPayload.serializer(), raw)
        }
        return DtoMapper.toTrack(payload.song)
    }

    suspend fun loadTracksByGenre(
        genre: String,
        count: Int,
        offset: Int,
        musicFolderIds: List<String>
    ): List<Track> {
        val extra = mapOf(
            "genre" to genre,
            "count" to count.toString(),
            "offset" to offset.toString(),
        )
        val folders = musicFolderParams(musicFolderIds)
        val raw = fetchRawResponse("getSongsByGenre", extra, folders)
        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString(SongsByGenrePayload.serializer(), raw)
        }
        // distinctBy keeps the first track for each id, so duplicate songs within one response
        // collapse to one entry.
        return payload.songsByGenre.song
            .map { DtoMapper.toTrack(it) }
            .distinctBy { it.id }
    }

    suspend fun loadTracksPaged(
        genre: String,
        pageSize: Int = 500,
        limit: Int = 5000,
        musicFolderIds: List<String> = emptyList()
    ): List<Track> {
        val out = mutableListOf<Track>()
        // The pager drops already seen ids and reports when paging has ended.
        val pager = app.renlevo.android.model.DedupingPager(pageSize)
        var offset = 0
        // The loop ends once out reaches limit or the pager reports the end. With pageSize 300 and
        // limit 500, two pages give 600 tracks, which the final take trims to 500.
        while (out.size < limit) {
            val page = loadTracksByGenre(genre, pageSize, offset, musicFolderIds)
            // The offset advances by pageSize even when a page returns fewer items, so the offsets
            // run 0, 500, 1000 with the defaults.
            offset += pageSize
            out.addAll(pager.dedupeBy(page, Track::id))
            if (pager.isReachedEnd()) break
        }
        // Cap at the requested limit.
        return if (out.size > limit) out.take(limit) else out
    }

    suspend fun search(ids: List<String> = emptyList()): SearchResults {
        // With no cache, getStarred is called directly, and a StarredTimeoutException is not
        // wrapped on this path.
        val cache = searchCache ?: return getStarred(ids)
        // Sorting the ids makes the key independent of their order, so ["b","a"] and ["a","b"]
        // both end in "#a,b".
        val key = baseUrl + "#" + username + "#" + ids.sorted().joinToString(",")
        return try {
            cache.cache(key) { getStarred(ids) }
        } catch (error: StarredTimeoutException) {
            // Cache failures surface as network errors.
            throw SubsonicException.NetworkException(error)
        }
    }

    companion object {
        /**
         * Probes [serverUrl] with [client] on the IO dispatcher.
         */
        suspend fun testConnection(serverUrl: String, client: OkHttpClient): Boolean =
            withContext(Dispatchers.IO) {
                ApiKeySupportProbe(serverUrl, client).execute()
            }
    }
}
