/*
 * Sends requests to a Subsonic-style server over OkHttp: ping, jukebox start and status checks,
 * single and batch scrobbles, and starring or unstarring items. Most calls go through
 * fetchRawResponse. The batch scrobble instead builds its URL with the credentials builder and
 * runs buildRequest, executeCall and parseEnvelope itself on the IO dispatcher. Star and unstar
 * wrap their requests in paired ServerSettings.touch calls and bump ChangeCounter for album or
 * artist kinds. verifyAndSync reports jukebox support to an UnsupportedFeatureTracker, which also
 * decides whether the check runs.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.SubsonicApiError
import app.renlevo.android.api.dto.SubsonicEnvelope
import app.renlevo.android.model.ChangeCounter
import app.renlevo.android.model.JukeboxCommand
import app.renlevo.android.model.JukeboxStatus
import app.renlevo.android.model.MergedNames
import app.renlevo.android.model.ServerSettings
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

// Members used here and declared elsewhere in the class: jukeboxControl, performJukeboxControl,
// fetchRawResponse, buildRequest, executeCall, parseEnvelope.
class SubsonicApi private constructor(
    val httpClient: OkHttpClient,
    val baseUrl: String,
    val serverConfig: ServerSettings,
    private val credentials: SubsonicUrlBuilder,
    private val username: String,
    private val password: String,
    private val json: Json,
    private val pageSize: Int,
    private val delayMillis: Long,
) {

    @Volatile
    private var authenticated: Boolean? = null

    private val derivedClient: OkHttpClient by lazy { httpClient.newBuilder().build() }

    suspend fun ping(
        clientName: String,
    ) {
        fetchRawResponse("ping", clientName = clientName)
    }

    // Starts the jukebox; if it gives no status, waits once and tries again.
    suspend fun pollStatus(): JukeboxStatus? {
        val result = jukeboxControl(JukeboxCommand.START)
        return if (result != null) {
            result
        } else {
            // Waits delayMillis between the two tries; a second null result is returned unchanged.
            delay(delayMillis)
            jukeboxControl(JukeboxCommand.START)
        }
    }

    companion object {
        suspend fun isReachable(
            url: String,
            client: OkHttpClient,
        ): Boolean = withContext(Dispatchers.IO) {
            try {
                // use closes the response; any status outside 200–299 gives false, and only
                // IOException is caught, so a malformed URL still throws.
                client.newCall(Request.Builder().url(url).build()).execute().use { it.isSuccessful }
            } catch (e: IOException) {
                false
            }
        }
    }

    suspend fun verifyAndSync(
        tracker: UnsupportedFeatureTracker = UnsupportedFeatureTracker.getInstance(),
    ): Boolean {
        // A skipped check also returns false, the same result as an unsupported jukebox.
        if (!tracker.shouldCheck(this)) return false
        return try {
            // A null status is neither marked supported nor reported as a failure.
            val supported = performJukeboxControl(JukeboxCommand.STATUS, emptyList(), null, null, null) != null
            if (supported) {
                tracker.markSupported(this)
            }
            supported
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            tracker.markFailed(e, this)
            false
        }
    }

    suspend fun scrobble(
        id: String,
        submission: Boolean = true,
        time: Long? = null,
        position: Long? = null,
    ) {
        val params = buildMap {
            put("id", id)
            put("submission", submission.toString())
            if (time != null) put("time", time.toString())
            // Position is only sent when submission is false, with negatives clamped, e.g. -500
            // becomes 0.
            if (!submission && position != null) put("position", maxOf(position, 0L).toString())
        }
        // A fixed client name is used here in place of a caller-supplied one.
        val origin = "RenleVo"
        fetchRawResponse("scrobble", params, clientName = origin, flag = true)
    }

    suspend fun submitPlayHistory(
        entries: List<Pair<String, Long>>,
        origin: String,
    ) {
        // An empty batch returns without any request.
        if (entries.isEmpty()) return
        withContext(Dispatchers.IO) {
            val params = mapOf("submission" to "true")
            // Ids and times go out as two repeated groups in entry order, so the nth id matches
            // the nth time; for [(a,1),(b,2)] the URL carries id=a, id=b, time=1, time=2.
            val repeatedParams = entries
                .map { (id, _) -> "id" to id }
            val timeParams = entries
                .map { (_, timestamp) -> "time" to timestamp.toString() }
            val url = credentials.buildUrl("scrobble", params, repeatedParams + timeParams, origin)
            // A pending error from RequestGuard is thrown before anything is sent.
            RequestGuard.pendingError()?.let { throw it }
            val request = buildRequest(url)
            val body = executeCall(request, httpClient)
            val envelope: SubsonicEnvelope = parseEnvelope(body)
            if (!envelope.isOk) {
                val error: SubsonicApiError? = envelope.error
                // With no error object, code -1 and a generic message are used.
                throw SubsonicException.ApiError(
                    error?.code ?: -1,
                    error?.message ?: "scrobble failed",
                )
            }
        }
    }

    suspend fun starItems(
        ids: String,
        kind: StarKind = StarKind.SONG,
    ) {
        ServerSettings.touch()
        try {
            // Each split id gets its own request; if one throws, earlier ids stay starred and the
            // counter is not bumped.
            for (id in MergedNames.split(ids)) {
                fetchRawResponse("star", mapOf(kind.key to id))
            }
            if (kind == StarKind.ALBUM || kind == StarKind.ARTIST) {
                ChangeCounter.increment()
            }
        } finally {
            // Runs in finally, so the closing touch happens even when a request fails.
            ServerSettings.touch()
        }
    }

    /**
     * Same flow as starItems, but kind has no default.
     */
    suspend fun unstarItems(
        ids: String,
        kind: StarKind,
    ) {
        ServerSettings.touch()
        try {
            for (id in MergedNames.split(ids)) {
                fetchRawResponse("unstar", mapOf(kind.key to id))
            }
            if (kind == StarKind.ALBUM || kind == StarKind.ARTIST) {
                ChangeCounter.increment()
            }
        } finally {
            ServerSettings.touch()
        }
    }
}
