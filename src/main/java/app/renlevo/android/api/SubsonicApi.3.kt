/*
 * Wraps a Subsonic-style REST server for the app. Each instance method hands an endpoint name and
 * query parameters to fetchRawResponse and decodes the returned JSON string on Dispatchers.Default
 * into a SubsonicResponse envelope. It then maps the payload DTOs to model or sync types, mostly
 * through DtoMapper. The companion's testConnection needs no instance: it pings the server to
 * decide between API key and legacy authentication. Every call on an instance shares the client,
 * base URL, credentials and Json held by that instance.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.AlbumList2Payload
import app.renlevo.android.api.dto.ArtistsPayload
import app.renlevo.android.api.dto.IndexesPayload
import app.renlevo.android.api.dto.MusicFoldersPayload
import app.renlevo.android.api.mapping.DtoMapper
import app.renlevo.android.api.sync.ArtistIndexAnswer
import app.renlevo.android.api.sync.ArtistIndexLetter
import app.renlevo.android.api.sync.IndexesGateAnswer
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumSortType
import app.renlevo.android.model.Artist
import app.renlevo.android.model.MusicFolder
import app.renlevo.android.model.ServerSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The constructor is private, so instances can only be created from code inside this class.
 */
class SubsonicApi private constructor(
    private val httpClient: OkHttpClient,
    private val baseUrl: String,
    private val credentials: SubsonicUrlBuilder,
    private val serverConfig: ServerSettings,
    private val json: Json,
) {

    companion object {
        /**
         * Test connection to a server.
         * Returns true if the server requires legacy auth (API key not supported),
         * false if API key auth works.
         */
        suspend fun testConnection(
            serverUrl: String,
            httpClient: OkHttpClient,
        ): Boolean = withContext(Dispatchers.IO) {
            val url = "${serverUrl.trimEnd('/')}/rest/ping"
                .toHttpUrl().newBuilder()
                .addQueryParameter("c", "RenleVo")
                .addQueryParameter("f", "json")
                .addQueryParameter("v", Constants.API_VERSION)
                .build()

            // Probe with Accept-Encoding: identity to disable OkHttp transparent gzip.
            val probeClient = httpClient.newBuilder()
                .addInterceptor(okhttp3.Interceptor { chain ->
                    chain.proceed(chain.request().newBuilder().header("Accept-Encoding", "identity").build())
                })
                .build()

            // execute() blocks the thread, which is why the whole probe runs inside
            // withContext(Dispatchers.IO).
            val response = probeClient.newCall(
                Request.Builder().url(url).build()
            ).execute()

            // use closes the response body on every path, including the early return and a parse
            // exception.
            response.use { resp ->
                val requiresLegacyAuth = try {
                    // A missing body becomes an empty string, which fails to parse and falls
                    // through to the catch branch's HTTP status check.
                    val json = Json.parseToJsonElement(resp.body?.string() ?: "")
                    val subsonicResponse = json.jsonObject["subsonic-response"]?.jsonObject

                    // If we get an error about API key not being supported, use legacy auth
                    val error = subsonicResponse?.get("error")?.jsonObject
                    // Because && binds tighter than ||, the last clause needs both "API key" and
                    // "support" in the message. Any other error, such as code 40 with "Wrong
                    // username or password", yields false.
                    if (error != null) {
                        val code = error["code"]?.jsonPrimitive?.intOrNull
                        val message = error["message"]?.jsonPrimitive?.contentOrNull ?: ""
                        // Error 41: API key authentication not supported
                        val isApiKeyNotSupported = code == 41 ||
                            message.contains("not supported", ignoreCase = true) ||
                            message.contains("espécie não suportado", ignoreCase = true) ||
                            message.contains("API key", ignoreCase = true) && message.contains("support", ignoreCase = true)
                        isApiKeyNotSupported
                    } else {
                        // No error reported — check the status
                        subsonicResponse?.get("status")?.jsonPrimitive?.contentOrNull != "ok"
                    }
                } catch (e: Exception) {
                    // If response is not JSON or unexpected,  we try to handle it
                    resp.code == 404 || resp.code == 501  // Endpoint or method not implemented
                }

                // The labelled return leaves the withContext lambda with the decision while still
                // inside use, so the response is closed first.
                return@withContext requiresLegacyAuth
            }
        }
    }

    suspend fun fetchMusicFolders(): List<MusicFolder> {
        // The folder id is converted with toString, so the model always carries string ids
        // whatever numeric type the DTO holds.
        val response = fetchRawResponse("getMusicFolders")
        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString<SubsonicResponse<MusicFoldersPayload>>(response).subsonicResponse
        }
        return payload.musicFolders.musicFolder.map { MusicFolder(it.id.toString(), it.name) }
    }

    suspend fun fetchArtists(musicFolderId: String?): List<Artist> {
        // A null folder id leaves the parameter out, so the request covers every folder.
        val extraParams = if (musicFolderId != null) mapOf("musicFolderId" to musicFolderId) else emptyMap()
        val response = fetchRawResponse("getIndexes", extraParams)
        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString<SubsonicResponse<IndexesPayload>>(response).subsonicResponse
        }
        // The per-letter groups are flattened into one list, keeping the server's group order and
        // the artist order within each group.
        return payload.indexes.index.flatMap { group ->
            group.artist.map { DtoMapper.toArtist(it) }
        }
    }

    suspend fun fetchIndexStatus(ifModifiedSince: Long?): IndexesGateAnswer {
        // Passing ifModifiedSince lets the server report only whether the index changed. A null
        // value sends a plain getIndexes request.
        val extraParams = if (ifModifiedSince != null) mapOf("ifModifiedSince" to ifModifiedSince.toString()) else emptyMap()
        val response = fetchRawResponse("getIndexes", extraParams)
        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString<SubsonicResponse<IndexesPayload>>(response).subsonicResponse
        }
        // totalArtists is filled from the number of index groups in the payload (index.size).
        return IndexesGateAnswer(
            lastModified = payload.indexes.lastModified,
            totalArtists = payload.indexes.index.size,
        )
    }

    suspend fun fetchArtistIndex(musicFolderIds: List<String>): ArtistIndexAnswer {
        // Folder ids go through musicFolderParams rather than the extra-parameter map.
        val response = fetchRawResponse("getArtists", musicFolderIds = musicFolderParams(musicFolderIds))
        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString<SubsonicResponse<ArtistsPayload>>(response).subsonicResponse
        }
        // Unlike fetchArtists, the letter grouping is kept, one ArtistIndexLetter per server
        // group, together with the ignoredArticles string.
        val buckets = payload.artists.index.map { group ->
            ArtistIndexLetter(
                indexName = group.name,
                artists = group.artist.map { DtoMapper.toArtist(it) },
            )
        }
        return ArtistIndexAnswer(
            ignoredArticles = payload.artists.ignoredArticles,
            index = buckets,
        )
    }

    suspend fun fetchAlbumList(
        type: AlbumSortType,
        size: Int,
        offset: Int,
        musicFolderIds: List<String> = emptyList(),
        genreName: String? = null,
    ): List<Album> {
        // For example, BY_GENRE with genreName "Jazz", size 20 and offset 40 sends type, size=20,
        // offset=40 and genre=Jazz. If the genre is null, the genre parameter is left out.
        val extra = mutableMapOf<String, String>().apply {
            put("type", type.wire)
            put("size", "$size")
            put("offset", "$offset")
            if (type == AlbumSortType.BY_GENRE && genreName != null) put("genre", genreName)
            // When the sort type carries a year range such as (1990, 1999), the pair is
            // destructured into fromYear=1990 and toYear=1999.
            type.yearRange?.let { (fromYear, toYear) ->
                put("fromYear", "$fromYear")
                put("toYear", "$toYear")
            }
        }
        val response = fetchRawResponse("getAlbumList2", extra, musicFolderIds = musicFolderParams(musicFolderIds))
        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString<SubsonicResponse<AlbumList2Payload>>(response).subsonicResponse
        }
        // Albums keep the server's order, so offset paging can append results directly.
        return payload.albumList2.album.map { DtoMapper.toAlbum(it) }
    }

}
