/*
 * Reads a response body into a PlaylistsPayload. The body is parsed as JSON and the
 * "subsonic-response" object is taken from it. That object, not the whole document, is decoded
 * with the payload serializer. Both stages surface errors as SubsonicException.ParseException.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.PlaylistsPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject

internal class ParsePlaylistsResponse(private val api: SubsonicApi, private val body: String) {
    suspend fun runSuspend(scope: CoroutineScope): PlaylistsPayload {
        val content = try {
            val wrapper = api.json.parseToJsonElement(body).jsonObject
            // The elvis throw runs inside the try but is not a SerializationException or
            // IllegalArgumentException, so it passes through uncaught.
            wrapper["subsonic-response"]?.jsonObject ?: throw SubsonicException.ParseException()
        } catch (e: SerializationException) {
            throw SubsonicException.ParseException(e)
        } catch (e: IllegalArgumentException) {
            throw SubsonicException.ParseException(e)
        }
        return try {
            api.json.decodeFromJsonElement(PlaylistsPayload.serializer(), content)
        } catch (e: SerializationException) {
            throw SubsonicException.ParseException(e)
        } catch (e: IllegalArgumentException) {
            throw SubsonicException.ParseException(e)
        }
    }
}
