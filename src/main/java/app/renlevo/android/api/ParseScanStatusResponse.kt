/*
 * Decodes a response body into a ScanStatusPayload in two steps. The body is parsed to a JSON tree
 * and narrowed to its "subsonic-response" object. That object is then decoded with the payload
 * serializer. Each failure is reported as SubsonicException.ParseException.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.ScanStatusPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject

internal class ParseScanStatusResponse(private val api: SubsonicApi, private val body: String) {
    suspend fun runSuspend(scope: CoroutineScope): ScanStatusPayload {
        val content = try {
            val wrapper = api.json.parseToJsonElement(body).jsonObject
            wrapper["subsonic-response"]?.jsonObject ?: throw SubsonicException.ParseException()
        } catch (e: SerializationException) {
            throw SubsonicException.ParseException(e)
        } catch (e: IllegalArgumentException) {
            throw SubsonicException.ParseException(e)
        }
        // The second try runs only after the first has produced an object, so a decoding error
        // here always means the wrapper was valid but its contents did not match
        // ScanStatusPayload.
        return try {
            api.json.decodeFromJsonElement(ScanStatusPayload.serializer(), content)
        } catch (e: SerializationException) {
            throw SubsonicException.ParseException(e)
        } catch (e: IllegalArgumentException) {
            throw SubsonicException.ParseException(e)
        }
    }
}
