/*
 * Extracts the "subsonic-response" object from a JSON string and decodes it into T, turning every
 * failure into ApiErrors.ApiException.
 */
package app.renlevo.android.api

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

private suspend inline fun <reified T> SubsonicApi.decode(c: String): T = try {
    // An absent key yields null and a bare ApiException, while a value like JSON null makes
    // jsonObject throw IllegalArgumentException.
    json.parseToJsonElement(c).jsonObject["subsonic-response"]?.jsonObject?.let { json.decodeFromJsonElement<T>(it) }
        ?: throw ApiErrors.ApiException()
} catch (e: SerializationException) {
    throw ApiErrors.ApiException(e)
} catch (e: IllegalArgumentException) {
    throw ApiErrors.ApiException(e)
}
