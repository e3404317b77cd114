/*
 * Turns a stored response body into a SongsByGenrePayload: it parses the JSON, selects the
 * `subsonic-response` object and decodes it through SubsonicApi's shared Json. Malformed or
 * misshapen input ends up as SubsonicApiException.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.SongsByGenrePayload
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject

/** Decodes a songs-by-genre payload from the `subsonic-response` object of a response body. */
class SongsByGenreLoader(private val api: SubsonicApi, private val body: String) {
    internal suspend fun invokeTyped(): SongsByGenrePayload = try {
        val root = api.json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
            ?: throw SubsonicApiException()
        api.json.decodeFromJsonElement(SongsByGenrePayload.serializer(), root)
    } catch (error: SerializationException) {
        throw SubsonicApiException(cause = error)
    } catch (error: IllegalArgumentException) {
        throw SubsonicApiException(cause = error)
    }
}
