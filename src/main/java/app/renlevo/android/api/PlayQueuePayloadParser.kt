/*
 * Turns a raw JSON reply into a PlayQueuePayload. The subsonic-response object is taken out and
 * then decoded with the api's Json settings. Each failure along the way comes out as
 * ApiErrors.ApiException.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.PlayQueuePayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject

class PlayQueuePayloadParser(
    private val api: SubsonicApi,
    private val raw: String,
) {
    suspend fun execute(scope: CoroutineScope): PlayQueuePayload {
        val root = try {
            // Malformed text fails with SerializationException and a root that is not an object
            // fails with IllegalArgumentException. Both are wrapped, while a missing
            // subsonic-response throws without a cause.
            api.json.parseToJsonElement(raw).jsonObject["subsonic-response"]?.jsonObject
                ?: throw ApiErrors.ApiException()
        } catch (e: SerializationException) {
            throw ApiErrors.ApiException(e)
        } catch (e: IllegalArgumentException) {
            throw ApiErrors.ApiException(e)
        }
        return try {
            // The decode reads fields straight from the inner object. A field of the wrong type
            // fails here and is wrapped the same way as in the step above.
            api.json.decodeFromJsonElement(PlayQueuePayload.serializer(), root)
        } catch (e: SerializationException) {
            throw ApiErrors.ApiException(e)
        } catch (e: IllegalArgumentException) {
            throw ApiErrors.ApiException(e)
        }
    }
}
