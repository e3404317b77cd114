/*
 * Parses a JSON string and decodes its "subsonic-response" object into T, so every failure reaches
 * callers as ApiErrors.ApiException.
 */
package app.renlevo.android.api

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

private suspend inline fun <reified T> SubsonicApi.decode(c: String): T = try {
    // A missing key gives an ApiException built with no argument, while a non-object value such as
    // null makes jsonObject throw IllegalArgumentException.
    json.parseToJsonElement(c).jsonObject["subsonic-response"]?.jsonObject?.let { json.decodeFromJsonElement<T>(it) }
        ?: throw ApiErrors.ApiException()
} catch (e: SerializationException) {
    // Malformed JSON, or an object whose fields don't fit T, raises SerializationException, which
    // is rethrown wrapped in ApiException.
    throw ApiErrors.ApiException(e)
} catch (e: IllegalArgumentException) {
    throw ApiErrors.ApiException(e)
}
