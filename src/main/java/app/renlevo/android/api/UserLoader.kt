/*
 * Turns a stored response body into a UserPayload by parsing the JSON and decoding its
 * `subsonic-response` object with SubsonicApi's shared Json. Failures from parsing or from a wrong
 * shape surface as SubsonicApiException.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.UserPayload
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject

/** Decodes a user payload from the `subsonic-response` object of a response body. */
class UserLoader(private val api: SubsonicApi, private val body: String) {
    internal suspend fun invokeTyped(): UserPayload = try {
        val root = api.json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
            ?: throw SubsonicApiException()
        api.json.decodeFromJsonElement(UserPayload.serializer(), root)
    } catch (error: SerializationException) {
        throw SubsonicApiException(cause = error)
    } catch (error: IllegalArgumentException) {
        throw SubsonicApiException(cause = error)
    }
}
