/*
 * Turns a stored response body into a SonicMatchPayload by parsing the JSON and decoding the
 * `subsonic-response` object with SubsonicApi's Json instance. Parse and shape errors are wrapped
 * in SubsonicApiException.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.SonicMatchPayload
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject

/** Decodes a sonic-match payload from the `subsonic-response` object of a response body. */
class SonicMatchLoader(private val api: SubsonicApi, private val body: String) {
    internal suspend fun invokeTyped(): SonicMatchPayload = try {
        // The root must be a JSON object, because jsonObject throws IllegalArgumentException on an
        // array or primitive body, and that exception is caught below.
        val root = api.json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
            ?: throw SubsonicApiException()
        api.json.decodeFromJsonElement(SonicMatchPayload.serializer(), root)
    } catch (error: SerializationException) {
        throw SubsonicApiException(cause = error)
    } catch (error: IllegalArgumentException) {
        throw SubsonicApiException(cause = error)
    }
}
