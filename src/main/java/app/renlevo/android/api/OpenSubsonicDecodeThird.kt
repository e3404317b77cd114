/*
 * Decodes the "subsonic-response" object of a JSON string into T, so callers only ever see
 * ApiErrors.ApiException on failure.
 */
package app.renlevo.android.api

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

private suspend inline fun <reified T> SubsonicApi.decode(c: String): T = try {
    json.parseToJsonElement(c).jsonObject["subsonic-response"]?.jsonObject?.let { json.decodeFromJsonElement<T>(it) }
        ?: throw ApiErrors.ApiException()
} catch (e: SerializationException) {
    // SerializationException comes from malformed JSON or a mismatch between the object and T, and
    // is rethrown inside ApiException.
    throw ApiErrors.ApiException(e)
} catch (e: IllegalArgumentException) {
    throw ApiErrors.ApiException(e)
}
