/*
 * Turns a stored response body into a SimilarSongs2Payload: it parses the JSON, then decodes only
 * its `subsonic-response` object with the Json instance held by SubsonicApi. Serialization and
 * argument errors are rethrown as SubsonicApiException.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.SimilarSongs2Payload
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject

/** Decodes a similar-songs payload from the `subsonic-response` object of a response body. */
class SimilarSongsLoader(private val api: SubsonicApi, private val body: String) {
    internal suspend fun invokeTyped(): SimilarSongs2Payload = try {
        val root = api.json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
            ?: throw SubsonicApiException()
        // Decoding starts from the inner object, so payload fields are matched inside
        // `subsonic-response` and not at the body root.
        api.json.decodeFromJsonElement(SimilarSongs2Payload.serializer(), root)
    } catch (error: SerializationException) {
        throw SubsonicApiException(cause = error)
    } catch (error: IllegalArgumentException) {
        throw SubsonicApiException(cause = error)
    }
}
