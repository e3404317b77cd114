/*
 * Wraps server calls for users and playlists. Each method sends a named method and parameters
 * through fetchRawResponse, and the two that return data parse the JSON body on
 * Dispatchers.Default, unwrap "subsonic-response" and decode it into a payload type. Any malformed
 * or wrongly shaped body surfaces as SubsonicException.InvalidResponse. Each playlist change that
 * reaches the server then calls MessageBus.emitRefresh with the affected id, after the request has
 * returned.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.PlaylistPayload
import app.renlevo.android.api.dto.UserPayload
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.ServerSettings
import app.renlevo.android.model.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient

class SubsonicApi internal constructor(
    private val serverConfig: ServerConfig,
    private val serverConfig2: ServerSettings,
) {
    companion object {
        /**
         * Takes a base URL and client directly rather than this instance's config, and runs
         * ApiKeySupportProbe on Dispatchers.IO, returning its Boolean.
         */
        suspend fun testConnection(baseUrl: String, httpClient: OkHttpClient): Boolean = withContext(Dispatchers.IO) { ApiKeySupportProbe(baseUrl, httpClient).execute(this) }
    }

    /**
     * Defaults to the configured account's username when no name is passed.
     */
    suspend fun fetchUser(requestedUsername: String = serverConfig.username): User {
        val raw = fetchRawResponse(
            method = "getUser",
            params = mapOf("username" to requestedUsername),
        )
        val payload = withContext(Dispatchers.Default) {
            // Responses are wrapped in a "subsonic-response" object.
            val responseObject = try {
                // Unparseable text raises SerializationException, and jsonObject on a non-object
                // raises IllegalArgumentException; both become InvalidResponse, and a missing
                // wrapper key gives InvalidResponse with no cause.
                json.parseToJsonElement(raw).jsonObject["subsonic-response"]?.jsonObject
                    ?: throw SubsonicException.InvalidResponse()
            } catch (e: SerializationException) {
                throw SubsonicException.InvalidResponse(e)
            } catch (e: IllegalArgumentException) {
                throw SubsonicException.InvalidResponse(e)
            }
            try {
                json.decodeFromJsonElement<UserPayload>(responseObject)
            } catch (e: SerializationException) {
                throw SubsonicException.InvalidResponse(e)
            } catch (e: IllegalArgumentException) {
                throw SubsonicException.InvalidResponse(e)
            }
        }
        val user = payload.user
        // A blank username in the reply falls back to the one requested, so asking for "alice" and
        // getting "" back yields User("alice", adminRole).
        val resolvedUsername = user.username.ifBlank { requestedUsername }
        return User(resolvedUsername, user.adminRole)
    }

    suspend fun addTracksToPlaylist(
        playlistId: String,
        trackIds: List<String>,
    ) {
        // An empty list returns before any request, so no refresh is emitted either.
        if (trackIds.isEmpty()) return
        fetchRawResponse(
            method = "updatePlaylist",
            params = mapOf("playlistId" to playlistId),
            repeatedParams = trackIds.map { "songIdToAdd" to it },
        )

        MessageBus.emitRefresh(playlistId)
    }

    suspend fun createPlaylist(
        name: String,
        trackIds: List<String> = emptyList(),
    ): String? {
        val raw = fetchRawResponse(
            method = "createPlaylist",
            params = mapOf("name" to name),
            repeatedParams = trackIds.map { "songId" to it },
        )
        val payload = withContext(Dispatchers.Default) {
            // Responses are wrapped in a "subsonic-response" object.
            val responseObject = try {
                json.parseToJsonElement(raw).jsonObject["subsonic-response"]?.jsonObject
                    ?: throw SubsonicException.InvalidResponse()
            } catch (e: SerializationException) {
                throw SubsonicException.InvalidResponse(e)
            } catch (e: IllegalArgumentException) {
                throw SubsonicException.InvalidResponse(e)
            }
            try {
                json.decodeFromJsonElement<PlaylistPayload>(responseObject)
            } catch (e: SerializationException) {
                throw SubsonicException.InvalidResponse(e)
            } catch (e: IllegalArgumentException) {
                throw SubsonicException.InvalidResponse(e)
            }
        }
        val playlist = payload.playlist
        // A null id from the server still triggers a refresh, and null is returned to the caller.
        MessageBus.emitRefresh(playlist.id ?: "")
        return playlist.id
    }

    suspend fun deletePlaylist(playlistId: String) {
        fetchRawResponse(
            method = "deletePlaylist",
            params = mapOf("id" to playlistId),
        )
        MessageBus.emitRefresh(playlistId)
    }

    suspend fun replacePlaylistTracks(
        playlistId: String,
        trackIds: List<String>,
    ) {
        // Unlike addTracksToPlaylist, an empty trackIds list is not short-circuited; the request
        // is sent with no songId entries.
        fetchRawResponse(
            method = "createPlaylist",
            params = mapOf("playlistId" to playlistId),
            repeatedParams = trackIds.map { "songId" to it },
        )
        MessageBus.emitRefresh(playlistId)
    }

    suspend fun updatePlaylistDetails(
        playlistId: String,
        name: String? = null,
        comment: String? = null,
        isPublic: Boolean? = null,
    ) {
        // Only non-null arguments are put in the map, so omitted fields are not sent; isPublic is
        // sent as "true" or "false".
        val params = buildMap {
            put("playlistId", playlistId)
            name?.let { put("name", it) }
            comment?.let { put("comment", it) }
            isPublic?.let { put("public", it.toString()) }
        }
        fetchRawResponse(
            method = "updatePlaylist",
            params = params,
        )
        MessageBus.emitRefresh(playlistId)
    }
}
