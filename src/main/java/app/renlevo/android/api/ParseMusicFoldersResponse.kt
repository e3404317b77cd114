/*
 * Decodes a response body into a MusicFoldersPayload. The text is first parsed to a JSON tree and
 * the "subsonic-response" object is pulled out. Only that inner object is handed to the payload
 * serializer. Failures from both stages come out as SubsonicException.ParseException.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.MusicFoldersPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject

internal class ParseMusicFoldersResponse(private val api: SubsonicApi, private val body: String) {
    suspend fun runSuspend(scope: CoroutineScope): MusicFoldersPayload {
        val content = try {
            // Text that is not valid JSON throws SerializationException, and valid JSON whose top
            // level is an array or primitive throws IllegalArgumentException from jsonObject.
            val wrapper = api.json.parseToJsonElement(body).jsonObject
            wrapper["subsonic-response"]?.jsonObject ?: throw SubsonicException.ParseException()
        } catch (e: SerializationException) {
            throw SubsonicException.ParseException(e)
        } catch (e: IllegalArgumentException) {
            throw SubsonicException.ParseException(e)
        }
        return try {
            api.json.decodeFromJsonElement(MusicFoldersPayload.serializer(), content)
        } catch (e: SerializationException) {
            throw SubsonicException.ParseException(e)
        } catch (e: IllegalArgumentException) {
            throw SubsonicException.ParseException(e)
        }
    }
}
