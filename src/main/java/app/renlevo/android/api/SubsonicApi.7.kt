package app.renlevo.android.api

import app.renlevo.android.api.dto.PlayQueuePayload
import app.renlevo.android.api.mapping.DtoMapper
import app.renlevo.android.model.SavedQueue
import app.renlevo.android.model.ServerSettings
import app.renlevo.android.model.TimestampParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

// This is part of the SubsonicApi class: the extension check, playback reporting,
// saving the play queue and loading it back. The other parts of the class hold the rest.
// Members used here, declared elsewhere in the class:
//   suspend fun hasPlaybackReportExtension(): Boolean
//   suspend fun hasSonicSimilarityExtension(): Boolean?
//   suspend fun callSubsonicApi(method: String, params: Map<String, Any?>?, items: List<Any?>?, baseUrl: String, postBody: Boolean): String
//     (params, items, baseUrl and postBody have default values)
class SubsonicApi(
    private val httpClient: OkHttpClient,
    private val serverSettings: ServerSettings
) {
    /**
     * Trailing slashes are trimmed from the base URL.
     */
    private val baseUrl = serverSettings.serverUrl.trimEnd('/')
    private val credentials: SubsonicUrlBuilder? =
        serverSettings.usernameAppendable()?.let {
            SubsonicUrlBuilder(it, serverSettings.token(), serverSettings.salt())
        }

    /**
     * Unknown fields are ignored so extra server fields do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false }
    private val mutex = Mutex()
    @Volatile private var cached: Boolean? = null

    private val pageSize = 5000

    companion object {
        /** Checks on the IO dispatcher whether the server at [url] answers. */
        suspend fun isReachable(url: String, client: OkHttpClient): Boolean =
            withContext(Dispatchers.IO) {
                runCatching {
                    // Any exception, such as a malformed URL or a network error, counts as
                    // unreachable.
                    client.newCall(Request.Builder().url(url).build()).execute().use { it.isSuccessful }
                }.getOrDefault(false)
            }
    }

    /**
     * Returns the cached Sonic Similarity support flag if there is one; otherwise asks the
     * server and returns false when the answer is unknown.
     */
    suspend fun checkSonicSimilarity(): Boolean = cached ?: hasSonicSimilarityExtension() ?: false

    /** Whether the cached support flag is true. */
    fun isSonicSimilaritySupported(): Boolean = cached == true

    suspend fun reportPlayback(mediaId: String, positionMs: Long, state: String): Boolean {
        // Without the playback report extension, nothing is sent.
        if (!hasPlaybackReportExtension()) return false
        // Any failure of the call is reported as false instead of thrown.
        return runCatching {
            val params = mapOf(
                "mediaId" to mediaId,
                "mediaType" to "song",
                "positionMs" to maxOf(positionMs, 0).toString(),
                "state" to state,
                "ignoreScrobble" to "true"
            )
            callSubsonicApi("reportPlayback", params, baseUrl = baseUrl, postBody = true)
        }.isSuccess
    }

    suspend fun savePlayQueue(
        trackIds: List<String>,
        currentTrackId: String?,
        positionMs: Long
    ): Boolean {
        // An empty queue returns false without calling the server.
        if (trackIds.isEmpty()) return false
        // A null or unknown current track starts the saved queue at the first track.
        val currentIndex = currentTrackId?.let { trackIds.indexOf(it) }?.takeIf { it >= 0 } ?: 0
        // Tracks before the current one are dropped and at most 5000 are sent. For example, with
        // 7000 ids and the current track at index 1500, ids 1500 to 6499 are saved.
        val trimmed = trackIds.drop(currentIndex).take(pageSize)
        return runCatching {
            val params = buildMap {
                if (currentTrackId != null) put("current", currentTrackId)
                // Negative positions are clamped to 0.
                put("position", maxOf(positionMs, 0).toString())
            }
            callSubsonicApi(
                "savePlayQueue",
                params,
                trimmed.map { "id" to it },
                baseUrl
            )
        }.isSuccess
    }

    suspend fun getPlayQueue(): SavedQueue? {
        return runCatching {
            val response =
                callSubsonicApi("getPlayQueue")
            // Decoding runs on the Default dispatcher to keep parsing work off the caller's
            // thread.
            val parsed = withContext(Dispatchers.Default) {
                json.decodeFromString(PlayQueuePayload.serializer(), response)
            }.playQueue
            SavedQueue(
                entryIds = parsed.entry.map { it.id },
                entries = parsed.entry.map { DtoMapper.toTrack(it) },
                currentTrackId = parsed.current,
                positionMs = parsed.position ?: 0L,
                changedAt = parsed.changed?.let { TimestampParser.parseTimestamp(it) },
                changedBy = parsed.changedBy
            )
        }.getOrNull()
    }

}
