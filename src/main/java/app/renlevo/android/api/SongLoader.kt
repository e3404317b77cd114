/*
 * Turns a stored response body into a SongPayload by parsing the JSON, picking out
 * `subsonic-response` and decoding that object with SubsonicApi's Json. Serialization and argument
 * failures come back as SubsonicApiException.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.SongPayload
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject

/** Decodes a song payload from the `subsonic-response` object of a response body. */
class SongLoader(private val api: SubsonicApi, private val body: String) {
    internal suspend fun invokeTyped(): SongPayload = try {
        val root = api.json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
            ?: throw SubsonicApiException()
        api.json.decodeFromJsonElement(SongPayload.serializer(), root)
    } catch (error: SerializationException) {
        // The underlying error stays attached as the cause, unlike the cause-free exception thrown
        // when the key is absent.
        throw SubsonicApiException(cause = error)
    } catch (error: IllegalArgumentException) {
        throw SubsonicApiException(cause = error)
    }
}
