/*
 * Converts a response body into a PlaylistPayload. The text becomes a JSON tree, its
 * "subsonic-response" object is extracted, and that object goes through the payload serializer.
 * All failures in either step are rethrown as SubsonicException.ParseException.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.PlaylistPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject

internal class ParsePlaylistResponse(private val api: SubsonicApi, private val body: String) {
    suspend fun runSuspend(scope: CoroutineScope): PlaylistPayload {
        val content = try {
            val wrapper = api.json.parseToJsonElement(body).jsonObject
            wrapper["subsonic-response"]?.jsonObject ?: throw SubsonicException.ParseException()
        } catch (e: SerializationException) {
            throw SubsonicException.ParseException(e)
        } catch (e: IllegalArgumentException) {
            throw SubsonicException.ParseException(e)
        }
        return try {
            api.json.decodeFromJsonElement(PlaylistPayload.serializer(), content)
        } catch (e: SerializationException) {
            throw SubsonicException.ParseException(e)
        } catch (e: IllegalArgumentException) {
            throw SubsonicException.ParseException(e)
        }
    }
}
