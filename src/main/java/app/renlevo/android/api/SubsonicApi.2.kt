/*
 * Wraps calls to a Subsonic-style server's REST endpoints for connection checks, server identity
 * and library scans. Each instance method passes an endpoint name, plus any parameters, to
 * fetchRawResponse and gets back the response text. That text is then decoded into payload types
 * on Dispatchers.Default and mapped into model objects. ping stores the server's openSubsonic flag
 * in settings under username, and needsSync reads that flag back. Failures are handled differently
 * per method: exceptions propagate, become a Result, fall back to an empty list, or become null.
 */
package app.renlevo.android.api

import android.util.Log
import app.renlevo.android.api.dto.OpenSubsonicExtensionsPayload
import app.renlevo.android.api.dto.ScanStatusPayload
import app.renlevo.android.model.OpenSubsonicExtension
import app.renlevo.android.model.ScanStatus
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.ServerInfo
import app.renlevo.android.model.ServerOptions

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

class SubsonicApi(
    private val serverConfig: ServerConfig,
    private val httpClient: OkHttpClient,
    serverUrl: String? = null,
    val clientName: String = "RenleVo",
    private val settings: ServerSettings = ServerSettings.getDefault(),
    private val serverOptions: ServerOptions? = null
) {
    private val credentials = SubsonicUrlBuilder(
        serverConfig,
        serverUrl,
        settings
    )
    companion object {
        /**
         * Tests connection availability with URL and client.
         */
        suspend fun testConnection(serverUrl: String, httpClient: OkHttpClient): Boolean =
            withContext(Dispatchers.IO) {
                try {
                    val hasSlash = serverUrl.endsWith("/")
                    val withRest = if (hasSlash) "rest" else "/rest"
                    val testUrl = "$serverUrl$withRest/ping.view?f=json"

                    val response = httpClient.newCall(
                        Request.Builder().url(testUrl).build()
                    ).execute()

                    // use closes the response. Only the HTTP status is checked, so a 200 reply
                    // whose body reports a Subsonic error still returns true.
                    response.use {
                        response.isSuccessful
                    }
                } catch (e: Exception) {
                    // Any Exception here, including a URL that Request.Builder rejects or a
                    // network failure, is logged and reported as false rather than thrown.
                    Log.e("SubsonicApi", "testConnection failed: ${e.message}", e)
                    false
                }
            }
    }

    /**
     * Falls back to the configured base URL when no serverUrl is passed. This value keys the
     * openSubsonic flag in settings.
     */
    val username = serverUrl ?: serverConfig.baseUrl
    val cacheKey = "${serverConfig.baseUrl.lowercase()}|${serverConfig.username}"
    @Volatile
    private var availabilityOverride: Boolean? = null
    private var capabilityCache: Boolean? = null
    private val json = Json {
        configureJson(this)
    }

    private val mutex = Mutex()

    @Volatile
    private var cachedSupportsBinaryApi: Boolean? = null

    private val batchSize = 100

    private val songSearchPager by lazy { createPager(this) }

    private val delayMillis = 1500L

    private val noRetryClient: OkHttpClient by lazy { createNoRetryClient(this) }

    @Volatile
    private var disposed = false

    suspend fun ping(): PingResult {
        val response = fetchRawResponse("ping")
        val envelope = parseEnvelope(response)
        // Records the flag before returning, so needsSync reflects the most recent successful
        // ping.
        settings.setOpenSubsonic(envelope.openSubsonic, username)
        return PingResult(
            type = envelope.type,
            serverVersion = envelope.serverVersion,
            openSubsonic = envelope.openSubsonic
        )
    }

    /**
     * True only when the stored value is exactly false; true or an unset value gives false.
     */
    fun needsSync(): Boolean = settings.getOpenSubsonic(username) == false

    /**
     * Returns identity from the `ping` envelope and parsed capabilities from
     * `getOpenSubsonicExtensions` when that endpoint exists.
     */
    suspend fun getServerInfo(): ServerInfo {
        // Failures of the ping call are not caught and reach the caller, unlike failures of the
        // extensions call below.
        val pingResponse = fetchRawResponse("ping")
        val envelope = parseEnvelope(pingResponse)

        val extensions = try {
            val extensionsResponse = fetchRawResponse("getOpenSubsonicExtensions")
            val parsed = withContext(Dispatchers.Default) {
                json.decodeFromString(OpenSubsonicExtensionsPayload.serializer(), extensionsResponse)
            }
            parsed.openSubsonicExtensions.map {
                OpenSubsonicExtension(name = it.name, versions = it.versions)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            emptyList()
        }

        return ServerInfo(
            type = envelope.type,
            serverVersion = envelope.serverVersion,
            subsonicVersion = envelope.version,
            openSubsonic = envelope.openSubsonic,
            extensions = extensions
        )
    }

    /**
     * Starts a library scan and returns true on success, false on failure.
     */
    suspend fun startScan(fullScan: Boolean): Boolean = requestScan(fullScan).isSuccess

    /**
     * Starts a library scan. Pass [fullScan] = true to request a full rescan from scratch.
     * The failure carries the network, HTTP or Subsonic error.
     */
    suspend fun requestScan(fullScan: Boolean): Result<Unit> = try {
        // A non-full scan sends no fullScan parameter at all rather than "false".
        val params = if (fullScan) mapOf("fullScan" to "true") else emptyMap()
        fetchRawResponse("startScan", params)
        Result.success(Unit)
    } catch (t: Throwable) {
        Result.failure(t)
    }

    /**
     * Returns the current scan status, or null if the endpoint is unreachable/erroring.
     */
    suspend fun getScanStatus(): ScanStatus? = try {
        val response = fetchRawResponse("getScanStatus")
        val envelope = withContext(Dispatchers.Default) {
            json.decodeFromString(ScanStatusPayload.serializer(), response)
        }
        val raw = envelope.scanStatus
        ScanStatus(
            scanning = raw.scanning,
            count = raw.count,
            folderCount = raw.folderCount,
            lastScan = raw.lastScan,
            scanType = raw.scanType,
            elapsedSeconds = raw.elapsedTime?.let { it / 1_000_000_000.0 }
        )
    } catch (_: Throwable) {
        // Network errors, server errors and decoding errors all collapse to null here.
        null
    }
}
