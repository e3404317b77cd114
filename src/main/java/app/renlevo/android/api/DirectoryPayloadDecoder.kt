/*
 * Turns the response text into a DirectoryPayload. It first isolates the subsonic-response object,
 * then decodes that object. Failures from either step are rethrown as ApiErrors.ApiException
 * wrapping the original exception.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.DirectoryPayload
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject

// 将响应 JSON 中的 subsonic-response 解码为 DirectoryPayload
internal class DirectoryPayloadDecoder(
    private val api: SubsonicApi,
    private val responseText: String,
) {
    suspend fun execute(): DirectoryPayload {
        val payloadJson = try {
            val root = api.json.parseToJsonElement(responseText).jsonObject
            // A missing key throws ApiException with no cause. A non-object value makes jsonObject
            // throw IllegalArgumentException, which the catch below wraps.
            root["subsonic-response"]?.jsonObject ?: throw ApiErrors.ApiException()
        } catch (e: SerializationException) {
            throw ApiErrors.ApiException(e)
        } catch (e: IllegalArgumentException) {
            throw ApiErrors.ApiException(e)
        }
        return try {
            api.json.decodeFromJsonElement(DirectoryPayload.serializer(), payloadJson)
        } catch (e: SerializationException) {
            throw ApiErrors.ApiException(e)
        } catch (e: IllegalArgumentException) {
            throw ApiErrors.ApiException(e)
        }
    }
}
