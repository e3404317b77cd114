/*
 * Turns a stored response body into a RandomSongsPayload: it parses the JSON, takes the
 * `subsonic-response` object and decodes it with the SubsonicApi's Json instance. Parse errors and
 * wrong shapes are rethrown as SubsonicApiException.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.RandomSongsPayload
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject

/** Decodes a random-songs payload from the `subsonic-response` object of a response body. */
class RandomSongsLoader(private val api: SubsonicApi, private val body: String) {
    internal suspend fun invokeTyped(): RandomSongsPayload = try {
        // A missing key gives null and a SubsonicApiException with no cause. A value that is
        // present but not an object, JSON null included, makes jsonObject throw
        // IllegalArgumentException instead.
        val root = api.json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
            ?: throw SubsonicApiException()
        api.json.decodeFromJsonElement(RandomSongsPayload.serializer(), root)
    } catch (error: SerializationException) {
        throw SubsonicApiException(cause = error)
    } catch (error: IllegalArgumentException) {
        throw SubsonicApiException(cause = error)
    }
}
