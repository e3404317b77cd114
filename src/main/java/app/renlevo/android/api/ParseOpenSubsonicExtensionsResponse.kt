/*
 * Parses a response body into an OpenSubsonicExtensionsPayload. It first reads the text as JSON
 * and takes the "subsonic-response" object, then decodes that object with the payload serializer.
 * Each stage converts its failures to SubsonicException.ParseException.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.OpenSubsonicExtensionsPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject

/**
 * The api supplies the Json instance used for both parsing and decoding, so that instance's
 * configuration decides which bodies are accepted.
 */
internal class ParseOpenSubsonicExtensionsResponse(
    private val api: SubsonicApi,
    private val body: String,
) {
    suspend fun runSuspend(scope: CoroutineScope): OpenSubsonicExtensionsPayload {
        val content = try {
            val wrapper = api.json.parseToJsonElement(body).jsonObject
            wrapper["subsonic-response"]?.jsonObject ?: throw SubsonicException.ParseException()
        } catch (e: SerializationException) {
            throw SubsonicException.ParseException(e)
        } catch (e: IllegalArgumentException) {
            throw SubsonicException.ParseException(e)
        }
        return try {
            api.json.decodeFromJsonElement(OpenSubsonicExtensionsPayload.serializer(), content)
        } catch (e: SerializationException) {
            throw SubsonicException.ParseException(e)
        } catch (e: IllegalArgumentException) {
            throw SubsonicException.ParseException(e)
        }
    }
}
