package app.renlevo.android.api

import app.renlevo.android.api.dto.OpenSubsonicExtensionsPayload
import app.renlevo.android.api.dto.SharesPayload
import app.renlevo.android.model.ServerSettings
import app.renlevo.android.model.Share
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

class SubsonicApi(
    private val httpClient: OkHttpClient,
    serverConfig: ServerSettings,
) {
    // Cleaned-up server URL.
    private val baseUrl: String = serverConfig.serverUrl.trim().trimEnd('/')
    private val serverConfig2: ServerSettings = serverConfig
    // Credentials derived from serverConfig.
    private val credentials: SubsonicUrlBuilder = SubsonicUrlBuilder(serverConfig)

    // ==================== JSON instance ====================

    // Lenient JSON: unknown or missing fields should never break parsing.
    private val json: Json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
    }

    companion object {
        /**
         * Requests [url] with [httpClient] on the IO dispatcher; true only when the server
         * answers with an "ok" status, false on any failure.
         */
        suspend fun probe(url: String, httpClient: OkHttpClient): Boolean =
            withContext(Dispatchers.IO) {
                val request = okhttp3.Request.Builder().url(url).get().build()
                try {
                    httpClient.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) return@use false
                        val body = response.body?.string().orEmpty()
                        // The "ok" must appear within the 60 characters after the first "status"
                        // key, so `"status":"ok"` passes, while an "ok" elsewhere in the body does
                        // not count.
                        body.contains("\"status\"") && "\"ok\"" in body.substringAfter("\"status\"").take(60)
                    }
                } catch (_: Exception) {
                    // Any exception, including a malformed URL rejected by Request.Builder,
                    // becomes false instead of propagating.
                    false
                }
            }
    }

    // ==================== Session state ====================

    @Volatile
    private var authenticated: Boolean? = null

    private var availabilityOverride: Boolean? = null

    @Volatile
    private var sonicSimilaritySupported: Boolean? = null

    /**
     * Whether the server advertises the `playbackReport` extension in version 1.
     * The answer is cached once the extension list could be loaded.
     */
    suspend fun hasPlaybackReportExtension(): Boolean {
        availabilityOverride?.let { return it }
        val supported = runCatching {
            val raw = fetchRawResponse("getOpenSubsonicExtensions")
            val response = withContext(Dispatchers.Default) {
                json.decodeFromString<OpenSubsonicExtensionsPayload>(raw)
            }
            response.openSubsonicExtensions.any { extension ->
                extension.name.equals("playbackReport", ignoreCase = true) && 1 in extension.versions
            }
        }.getOrNull() ?: return false
        availabilityOverride = supported
        return supported
    }

    /**
     * Whether the server advertises the `sonicSimilarity` extension; null when the
     * extension list could not be loaded. A known answer is remembered.
     */
    suspend fun hasSonicSimilarityExtension(): Boolean? {
        // No stored answer is read here, so every call fetches the list again.
        val supported = runCatching {
            val raw = fetchRawResponse("getOpenSubsonicExtensions")
            val response = withContext(Dispatchers.Default) {
                json.decodeFromString<OpenSubsonicExtensionsPayload>(raw)
            }
            response.openSubsonicExtensions.any { extension ->
                extension.name.equals("sonicSimilarity", ignoreCase = true)
            }
        }.getOrNull()
        // Only a loaded answer overwrites the stored value; a failure leaves it unchanged.
        supported?.let { sonicSimilaritySupported = it }
        return supported
    }

    /** Probe `topSongsByArtistId` once; false while [needsSync] holds. */
    suspend fun hasTopSongsByArtistExtension(): Boolean {
        // A cached answer is returned before needsSync is consulted.
        authenticated?.let { return it }
        if (needsSync()) return false
        val supported = runCatching {
            val raw = fetchRawResponse("getOpenSubsonicExtensions")
            val response = withContext(Dispatchers.Default) {
                json.decodeFromString<OpenSubsonicExtensionsPayload>(raw)
            }
            response.openSubsonicExtensions.any { extension ->
                extension.name.equals("topSongsByArtistId", ignoreCase = true)
                    && 1 in extension.versions
            }
        }.getOrNull() ?: return false
        authenticated = supported
        return supported
    }

    /** Creates a share for [id] via `createShare`; the description is sent only when not blank. */
    @Throws(SubsonicException.ApiErrorException::class)
    suspend fun createShare(id: String, description: String? = null): Share {
        val params = buildMap {
            put("id", id)
            // Null, empty and whitespace-only descriptions are left out of the request.
            if (!description.isNullOrBlank()) put("description", description)
        }
        val raw = fetchRawResponse("createShare", params)
        val response = withContext(Dispatchers.Default) {
            json.decodeFromString<SharesPayload>(raw)
        }
        // An empty share list, or one with only blank URLs, ends in ApiErrorException with code
        // -1.
        val created = response.shares.share.firstOrNull { it.url.isNotBlank() }
            ?: throw SubsonicException.ApiErrorException(-1, "The server created no share link.")
        return Share(created.id, created.url, created.description)
    }

}
