/*
 * Wraps a Subsonic-style server reached over OkHttp. Each JSON endpoint text comes from
 * requestStream, is decoded on Dispatchers.Default with the shared SubsonicJson instance and is
 * mapped to model types, mostly through DtoMapper. fetchPlaylistDetails is the core playlist read;
 * fetchPlaylistWithTracks and fetchPlaylistDetailsOrFallback build on it, and toPlaylistRecord
 * turns its result into the sync planner's record. The companion's testConnection needs no
 * instance: it probes a URL with an OPTIONS preflight, then a POST ping.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.NowPlayingPayload
import app.renlevo.android.api.dto.PlaylistPayload
import app.renlevo.android.api.dto.PlaylistsPayload
import app.renlevo.android.api.mapping.DtoMapper
import app.renlevo.android.model.IdNormalizer
import app.renlevo.android.model.NowPlayingEntry
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.ServerSettings
import app.renlevo.android.model.PlaylistMirrorPlanner
import app.renlevo.android.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class SubsonicApi(
    private val httpClient: OkHttpClient,
    baseUrl: String,
    serverConfig: ServerSettings,
) {
    private val baseUrl: String = Url(baseUrl).toString().trimEnd('/')
    private val serverConfig: ServerSettings = serverConfig
    private val credentials: SubsonicUrlBuilder = SubsonicUrlBuilder(serverConfig.toCredentials())

    /**
     * The initializer reads this.baseUrl, the normalized property, rather than the raw constructor
     * parameter of the same name.
     */
    private val cfg = SubsonicConfig(baseUrl = this.baseUrl, credentials = credentials)

    private val json = SubsonicJson.json

    private val mutex = Mutex()

    @Volatile
    private var authenticated: Boolean? = null

    // ---- JSON endpoints ----

    suspend fun fetchNowPlaying(): List<NowPlayingEntry> {
        // What every session on the account is playing (getNowPlaying).
        // Any failure yields an empty list, never an exception.
        return try {
            val text = requestStream("getNowPlaying")
            val response = withContext(Dispatchers.Default) {
                json.decodeFromString(NowPlayingPayload.serializer(), text)
            }
            // A missing minutesAgo becomes 0, and playerId is turned into a String whatever its
            // decoded type.
            response.nowPlaying.entry.map { dto ->
                NowPlayingEntry(
                    track = Track(
                        id = dto.id,
                        title = dto.title,
                        album = dto.album,
                        artist = dto.artist,
                        albumId = dto.albumId,
                        artistId = dto.artistId,
                        coverArt = dto.coverArt,
                        duration = dto.duration,
                    ),
                    username = dto.username,
                    minutesAgo = dto.minutesAgo ?: 0,
                    playerId = dto.playerId?.toString(),
                    playerName = dto.playerName,
                    positionMs = dto.positionMs,
                    state = dto.state,
                )
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Unlike fetchNowPlaying, request and decode failures here propagate to the caller.
     */
    suspend fun fetchPlaylists(): List<Playlist> {
        val text = requestStream("getPlaylists")
        val response = withContext(Dispatchers.Default) {
            json.decodeFromString(PlaylistsPayload.serializer(), text)
        }
        return response.playlists.playlist.map { DtoMapper.toPlaylist(it) }
    }

    suspend fun fetchPlaylistWithTracks(playlistId: String): Pair<Playlist, List<Track>> {
        val full = fetchPlaylistDetails(playlistId)
        return full.playlist to full.tracks
    }

    /**
     * The track list and the undecodable count both come from the entry wrapper. serverSongCount
     * is the server's own songCount attribute, so it can differ from tracks.size.
     */
    suspend fun fetchPlaylistDetails(playlistId: String): PlaylistRead {
        val text = requestStream("getPlaylist", mapOf("id" to playlistId))
        val response = withContext(Dispatchers.Default) {
            json.decodeFromString(PlaylistPayload.serializer(), text)
        }
        val detail = response.playlist
        return PlaylistRead(
            playlist = DtoMapper.toPlaylist(detail),
            tracks = detail.entry.tracks.map { DtoMapper.toTrack(it) },
            undecodableSongCount = detail.entry.undecodableCount,
            serverSongCount = detail.songCount,
        )
    }

    /**
     * Only a ServerErrorException triggers a second try, using the id from
     * IdNormalizer.canonicalize. If canonicalize returns null, or the retry throws any ApiErrors,
     * the first exception is rethrown, so the caller sees the error for the id it passed. Other
     * exceptions from the retry propagate unchanged.
     */
    suspend fun fetchPlaylistDetailsOrFallback(playlistId: String): PlaylistRead {
        try {
            return fetchPlaylistDetails(playlistId)
        } catch (e: ApiErrors.ServerErrorException) {
            val canonical = IdNormalizer.canonicalize(playlistId) ?: throw e
            try {
                return fetchPlaylistDetails(canonical)
            } catch (_: ApiErrors) {
                throw e
            }
        }
    }

    /**
     * Translates a server read into the sync layer's record of the playlist:
     * [serverSongCount] is the server's `songCount` attribute as read, and the
     * undecodable residual is carried along with the member ids.
     */
    fun toPlaylistRecord(
        playlistId: String,
        read: PlaylistRead,
    ): PlaylistMirrorPlanner.MirroredPlaylist = PlaylistMirrorPlanner.MirroredPlaylist(
        playlistId = playlistId,
        memberTrackIds = read.tracks.map { it.id },
        serverSongCount = read.serverSongCount,
        undecodableCount = read.undecodableSongCount,
        false,
    )

    companion object {
        // Runs on Dispatchers.IO because execute() blocks. Every failure path returns false
        // instead of throwing.
        suspend fun testConnection(url: String, client: OkHttpClient): Boolean =
            withContext(Dispatchers.IO) {
                val normalized = try {
                    // A URL that Url rejects ends the check with false before any request is made.
                    Url(url.trim()).toString().trimEnd('/')
                } catch (_: Exception) {
                    return@withContext false
                }

                // Step 1: Check api-key support via OPTIONS preflight
                try {
                    client.newCall(
                        Request.Builder()
                            .url("$normalized/rest/ping")
                            .method("OPTIONS", null)
                            .build()
                    ).execute().use { optionsResponse ->
                        if (!optionsResponse.isSuccessful) return@withContext false
                        // The preflight passes only if it succeeds and its response headers
                        // include x-nd-authorization. OkHttp's names() set compares names
                        // case-insensitively.
                        if (!optionsResponse.headers.names().contains("x-nd-authorization")) return@withContext false
                    }
                } catch (_: Exception) {
                    return@withContext false
                }

                // Step 2: Ping via POST with api-key header
                try {
                    // The POST carries a zero-length body with no content type, and the query asks
                    // for JSON output.
                    val pingRequest = Request.Builder()
                        .url("$normalized/rest/ping?f=json&c=Renlevo")
                        .post(byteArrayOf().toRequestBody(null, 0, 0))
                        .header("x-nd-authorization", "testConnection")
                        .header("User-Agent", "Renlevo/1.0")
                        .build()
                    client.newCall(pingRequest).execute().use { pingResponse ->
                        val text = pingResponse.body?.string() ?: return@withContext false
                        if (!pingResponse.isSuccessful) return@withContext false
                        // The result is true only if the body has a "status" key and lacks the
                        // exact compact text "status":"failed". For example,
                        // {"subsonic-response":{"status":"ok"}} yields true.
                        if (!text.contains("\"status\"")) return@withContext false
                        return@withContext !text.contains("\"status\":\"failed\"")
                    }
                } catch (_: Exception) {
                    return@withContext false
                }
            }
    }

}
