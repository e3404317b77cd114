/*
 * Builds an OpenSubsonicExtensionsPayload from a response body. The body is parsed into a JSON
 * tree, and the nested "subsonic-response" object is extracted and then decoded with the payload
 * serializer. Errors from both steps are rethrown as SubsonicException.ParseException.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.OpenSubsonicExtensionsPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject

internal class ParseOpenSubsonicExtensionsListResponse(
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
            // Decoding sees only the inner object, so payload fields must sit directly under
            // "subsonic-response". A missing required field or a mismatched type raises
            // SerializationException, which is rewrapped with its cause kept.
            api.json.decodeFromJsonElement(OpenSubsonicExtensionsPayload.serializer(), content)
        } catch (e: SerializationException) {
            throw SubsonicException.ParseException(e)
        } catch (e: IllegalArgumentException) {
            throw SubsonicException.ParseException(e)
        }
    }
}
