/*
 * Turns a raw response body into an InternetRadioPayload in two stages: the text is parsed to a
 * JSON tree and the object under "subsonic-response" is taken out, then that object is decoded
 * with the payload serializer. Any parse or decode failure reaches the caller as
 * SubsonicException.ParseException.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.InternetRadioPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject

internal class ParseInternetRadiosResponse(
    private val api: SubsonicApi,
    private val body: String,
) {
    suspend fun runSuspend(scope: CoroutineScope): InternetRadioPayload {
        val content = try {
            val wrapper = api.json.parseToJsonElement(body).jsonObject
            // A missing key gives a ParseException with no cause, while a key holding a non-object
            // makes jsonObject throw IllegalArgumentException, which the catch below wraps.
            wrapper["subsonic-response"]?.jsonObject ?: throw SubsonicException.ParseException()
        } catch (e: SerializationException) {
            throw SubsonicException.ParseException(e)
        } catch (e: IllegalArgumentException) {
            throw SubsonicException.ParseException(e)
        }
        return try {
            api.json.decodeFromJsonElement(InternetRadioPayload.serializer(), content)
        } catch (e: SerializationException) {
            throw SubsonicException.ParseException(e)
        } catch (e: IllegalArgumentException) {
            throw SubsonicException.ParseException(e)
        }
    }
}
