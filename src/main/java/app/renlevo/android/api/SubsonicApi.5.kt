/*
 * Calls Subsonic-style endpoints through fetchRawResponse, decodes each response body as JSON on
 * the Default dispatcher and maps the DTOs into Album and Track models with DtoMapper. The
 * capability fields cache server features between calls. testConnection in the companion object
 * uses only its own arguments, not any instance state.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.AlbumList2Payload
import app.renlevo.android.api.dto.AlbumPayload
import app.renlevo.android.api.dto.TopSongsPayload
import app.renlevo.android.api.mapping.DtoMapper
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumSortType
import app.renlevo.android.model.MergedNames
import app.renlevo.android.model.ServerSettings
import app.renlevo.android.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

class SubsonicApi(
    private val httpClient: OkHttpClient,
    private val serverConfig: ServerSettings
) {
    private val baseUrl: String = serverConfig.serverUrl
    private val credentials = serverConfig.credentials
    private val username: String = serverConfig.username
    private val password: String = serverConfig.password
    /**
     * ignoreUnknownKeys lets a response with extra fields decode instead of throwing.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val mutex = Mutex()

    // Server capability cache
    @Volatile private var serverSupportsApiKey: Boolean? = null
    /**
     * Volatile makes a write on one thread visible to reads on others, and null means the
     * capability is not yet known.
     */
    @Volatile private var hasTopSongsExt: Boolean? = null

    private var anonymousToggleSupported: Boolean? = null

    suspend fun loadAlbumWithDiscTitles(albumId: String): Triple<Album, List<Track>, Map<Int, String>> {
        // Merged ids skip getAlbum and use getAlbumWithSongs, so their disc-title map is always
        // empty.
        if (MergedNames.isMerged(albumId)) {
            val (album, tracks) = getAlbumWithSongs(albumId)
            return Triple(album, tracks, emptyMap())
        }
        val xml = fetchRawResponse("getAlbum", mapOf("id" to albumId))
        // Parsing is CPU-bound, so it moves to Default rather than staying on the caller's
        // dispatcher.
        val parsed = withContext(Dispatchers.Default) {
            json.decodeFromString<AlbumPayload>(xml)
        }
        val album = DtoMapper.toAlbum(parsed.album)
        val tracks = parsed.album.song.map { DtoMapper.toTrack(it) }
        // If the same disc number appears twice, associate keeps the later title.
        val discTitles = parsed.album.discTitles.associate { it.disc to it.title }
        return Triple(album, tracks, discTitles)
    }

    // ── Dynamic Album Lists ──────────────────────────────────

    suspend fun getAlbumList(
        type: AlbumSortType,
        size: Int = 50,
        offset: Int = 0,
        genre: String? = null,
        musicFolderId: String? = null,
        folderIds: List<String> = emptyList(),
        fromYear: Int? = null,
        toYear: Int? = null
    ): List<Album> {
        val params = mutableMapOf(
            "type" to type.wire,
            "size" to size.toString(),
            "offset" to offset.toString()
        )
        // A genre is sent only with BY_GENRE, and any other sort type silently drops it.
        if (type == AlbumSortType.BY_GENRE && genre != null) {
            params["genre"] = genre
        }
        // Year bounds are added only when the sort type has a yearRange, and the caller's years
        // replace the defaults only as a pair. For example, fromYear=1990 with toYear=null falls
        // back to both defaults.
        type.yearRange?.let { (defaultFrom, defaultTo) ->
            val effectiveFrom = if (fromYear != null && toYear != null) fromYear else defaultFrom
            val effectiveTo = if (fromYear != null && toYear != null) toYear else defaultTo
            params["fromYear"] = effectiveFrom.toString()
            params["toYear"] = effectiveTo.toString()
        }

        val musicFolderIdExtras = musicFolderParams(folderIds, musicFolderId)
        val xml = fetchRawResponse("getAlbumList2", params, musicFolderIdExtras)

        // distinctBy drops later albums that repeat an id, keeping the server's order.
        return withContext(Dispatchers.Default) {
            json.decodeFromString<AlbumList2Payload>(xml)
        }.albumList2.album
            .map { DtoMapper.toAlbum(it) }
            .distinctBy { it.id }
    }

    /**
     * Fetches top songs for an artist via getTopSongs. The artist id is only sent
     * when it is not blank and the server supports the top-songs-by-artist extension.
     */
    suspend fun loadTopSongs(artistName: String, count: Int = 50, artistId: String? = null): List<Track> {
        // An insertion-ordered map keeps any id ahead of artist and count in the request.
        val params = linkedMapOf<String, String>()
        if (!artistId.isNullOrBlank() && hasTopSongsByArtistExtension()) {
            params["id"] = artistId
        }
        params["artist"] = artistName
        params["count"] = count.toString()
        val xml = fetchRawResponse("getTopSongs", params)
        return withContext(Dispatchers.Default) {
            json.decodeFromString<TopSongsPayload>(xml)
        }.topSongs.song.map { DtoMapper.toTrack(it) }
    }

    companion object {

        /**
         * The blocking execute runs on IO, and any IOException yields false. Only code 200 counts
         * as success, so other 2xx replies also return false, and use closes the response either
         * way.
         */
        suspend fun testConnection(serverUrl: String, httpClient: okhttp3.OkHttpClient): Boolean = withContext(Dispatchers.IO) {
            try {
                val response = httpClient.newCall(
                    okhttp3.Request.Builder()
                        .url(serverUrl)
                        .build()
                ).execute()
                response.use { resp -> resp.isSuccessful && resp.code == 200 }
            } catch (e: java.io.IOException) {
                false
            }
        }
    }
}
