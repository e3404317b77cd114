/*
 * Takes the subsonic-response object out of a raw JSON reply and returns it as a JsonObject,
 * decoded with the api's shared Json settings. Every parse or shape error comes out as
 * ApiErrors.ApiException, so callers handle one exception type.
 */
package app.renlevo.android.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class JsonObjectResponseParser(private val api: SubsonicApi, private val raw: String) {
    suspend fun execute(scope: CoroutineScope): JsonObject {
        val root = try {
            // jsonObject throws IllegalArgumentException when the element is not an object. A
            // missing subsonic-response key throws ApiException with no cause.
            api.json.parseToJsonElement(raw).jsonObject["subsonic-response"]?.jsonObject
                ?: throw ApiErrors.ApiException()
        } catch (e: SerializationException) {
            throw ApiErrors.ApiException(e)
        } catch (e: IllegalArgumentException) {
            throw ApiErrors.ApiException(e)
        }

        return try {
            api.json.decodeFromJsonElement(JsonObject.serializer(), root)
        } catch (e: SerializationException) {
            throw ApiErrors.ApiException(e)
        } catch (e: IllegalArgumentException) {
            throw ApiErrors.ApiException(e)
        }
    }
}
