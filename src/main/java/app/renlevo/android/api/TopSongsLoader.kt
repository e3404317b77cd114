/*
 * Turns a stored response body into a TopSongsPayload: it parses the JSON, takes the
 * `subsonic-response` object and decodes it using SubsonicApi's Json. Serialization and argument
 * errors are rethrown as SubsonicApiException.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.TopSongsPayload
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject

/** Decodes a top-songs payload from the `subsonic-response` object of a response body. */
class TopSongsLoader(private val api: SubsonicApi, private val body: String) {
    internal suspend fun invokeTyped(): TopSongsPayload = try {
        // An empty or non-JSON body fails right here with SerializationException, before the key
        // is looked up.
        val root = api.json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
            ?: throw SubsonicApiException()
        api.json.decodeFromJsonElement(TopSongsPayload.serializer(), root)
    } catch (error: SerializationException) {
        throw SubsonicApiException(cause = error)
    } catch (error: IllegalArgumentException) {
        throw SubsonicApiException(cause = error)
    }
}
