/*
 * Turns a JSON response string into T by decoding its "subsonic-response" object, and reports
 * every failure as ApiErrors.ApiException.
 */
package app.renlevo.android.api

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

private suspend inline fun <reified T> SubsonicApi.decode(c: String): T = try {
    // If the root isn't an object, or the key holds a non-object value, jsonObject throws
    // IllegalArgumentException, which is wrapped below.
    json.parseToJsonElement(c).jsonObject["subsonic-response"]?.jsonObject?.let { json.decodeFromJsonElement<T>(it) }
        ?: throw ApiErrors.ApiException()
} catch (e: SerializationException) {
    throw ApiErrors.ApiException(e)
} catch (e: IllegalArgumentException) {
    throw ApiErrors.ApiException(e)
}
