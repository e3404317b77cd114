/*
 * Builds Subsonic-style request URLs through the shared `credentials` builder for cover art,
 * streaming and download, and sends raw API calls such as `setRating`. Raw calls go from
 * `fetchRawResponse`, which moves onto the IO dispatcher, into `requestStream`. That method builds
 * the URL, executes it and parses the response envelope. On an error it first tries a single
 * token-auth retry, then a single retry with a fallback API version. A successful fallback version
 * is written back into `credentials`, so later URLs use it.
 */
package app.renlevo.android.api

import app.renlevo.android.model.FormatKey
import app.renlevo.android.model.MergedNames
import app.renlevo.android.model.ServerSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

// This file holds one part of the class SubsonicApi: the helpers that build
// cover art, stream and download links, the rating call, and the raw request
// path with its retry and version fallback. The rest of the class lives in
// other files.
class SubsonicApi(
    private val httpClient: OkHttpClient,
    private val baseUrl: String,
    serverConfig: ServerSettings? = null,
) {

    companion object {
        /**
         * Runs `apiKeySupportProbe` on the IO dispatcher and returns its Boolean.
         */
        suspend fun testConnection(url: String, client: OkHttpClient): Boolean = withContext(Dispatchers.IO) {
            apiKeySupportProbe(url, client)
        }
    }

    private val credentials = SubsonicUrlBuilder(baseUrl, username, password, VersionComparator.instance, serverConfig)

    suspend fun setRating(id: String, rating: Int): Unit {
        // Sends one request per id from `splitOrSelf`, in order, and discards each response body.
        // A server error on one id throws and skips the ids after it.
        for (albumId in MergedNames.splitOrSelf(id)) {
            fetchRawResponse(
                method = "setRating",
                params = mapOf("id" to albumId, "rating" to rating.toString()),
            )
        }
    }

    fun getCoverArtUrl(id: String, size: Int?): String {
        return credentials.buildUrl("getCoverArt", buildMap {
            put("id", id)
            // When size is null the parameter is left out rather than sent empty.
            if (size != null) put("size", size.toString())
        }).toString()
    }

    fun getStreamUrl(id: String, config: FormatKey, timeOffset: Int? = null): String {
        return credentials.buildUrl("stream", buildMap {
            put("id", id)
            // Only non-null settings become parameters, and a timeOffset of zero or less is
            // dropped: an offset of 30 adds `timeOffset=30`, while 0 adds nothing.
            config.maxBitRate?.let { put("maxBitRate", it.toString()) }
            config.format?.let { put("format", it) }
            if (timeOffset != null && timeOffset > 0) put("timeOffset", timeOffset.toString())
        }).toString()
    }

    fun getDownloadUrl(id: String, config: FormatKey): String {
        // The `download` endpoint is used only when no transcoding is asked for. Both fields null
        // gives a plain download, and format `raw` with no bitrate adds `format=raw`. Any other
        // mix, such as format `mp3` or a maxBitRate of 320, becomes a stream URL carrying those
        // settings.
        return when {
            config.format == null && config.maxBitRate == null -> {
                credentials.buildUrl("download", mapOf("id" to id)).toString()
            }
            config.format == "raw" && config.maxBitRate == null -> {
                credentials.buildUrl("download", mapOf("id" to id, "format" to "raw")).toString()
            }
            else -> getStreamUrl(id, config)
        }
    }

    private suspend fun fetchRawResponse(
        method: String,
        params: Map<String, String> = emptyMap(),
        repeated: List<Pair<String, String>> = emptyList(),
        format: String = "RenleVo",
        useCache: Boolean = false,
    ): String {
        return withContext(Dispatchers.IO) {
            requestStream(
                method = method,
                params = params,
                repeated = repeated,
                format = format,
                apiVersion = null,
                useCache = useCache,
            )
        }
    }

    /**
     * Request pipeline: build URL, execute, parse envelope, handle errors
     * (token-auth retry, version fallback).
     */
    private suspend fun requestStream(
        method: String,
        params: Map<String, String>,
        repeated: List<Pair<String, String>>,
        format: String,
        apiVersion: String?,
        useCache: Boolean,
    ): String {
        // `apiVersion` is null on the first attempt and non-null only on the recursive fallback
        // call.
        val url = credentials.buildUrl(method, params, repeated, format, apiVersion)
        val body = executeRequest(buildRequest(url, useCache))
        val envelope = parseEnvelope(body)

        if (!envelope.isOk) {
            val errorCode = envelope.error?.code ?: -1

            // Error 41 with token auth: refresh the credentials and retry once
            // if the new URL no longer uses token auth.
            if (errorCode == 41 && TokenAuth.hasTokenAuth(url)) {
                credentials.saveUsername()
                val retryUrl = credentials.buildUrl(method, params, repeated, format, apiVersion)
                // If the rebuilt URL still uses token auth, no retry is made and the error goes on
                // to the version fallback below. A retry's result is final: it either returns its
                // body or throws, with no version fallback after it.
                if (!TokenAuth.hasTokenAuth(retryUrl)) {
                    val retryBody = executeRequest(buildRequest(retryUrl, useCache))
                    val retryEnv = parseEnvelope(retryBody)
                    if (retryEnv.isOk) return retryBody
                    val retryCode = retryEnv.error?.code ?: -1
                    throw ApiErrors.ServerErrorException(retryCode, retryEnv.error?.message ?: "unknown server error")
                }
            }

            // Version fallback: when the server suggests another `&v=`,
            // retry once with that version.
            val fallback = if (apiVersion == null) {
                // The fallback is computed only when `apiVersion` is null, so the recursive call,
                // which passes a version, can never fall back again; at most one extra request is
                // made.
                ApiVersionFallback.fallbackApiVersionFor(errorCode, envelope.version, url.queryParameter("v"))
            } else {
                null
            }
            if (fallback != null) {
                val retried = try {
                    requestStream(method, params, repeated, format, fallback, useCache)
                } catch (e: ApiErrors.ServerErrorException) {
                    // Cache the version unless the retry failed with error code 30.
                    if (e.code != 30) {
                        credentials.setApiVersion(fallback)
                    }
                    throw e
                }
                // Reached only when the retry succeeded, so the working version is stored before
                // the body is returned.
                credentials.setApiVersion(fallback)
                return retried
            }

            // An envelope with no error object is reported with code -1.
            throw ApiErrors.ServerErrorException(errorCode, envelope.error?.message ?: "unknown server error")
        }

        // Only successful bodies reach `probeOctoFiesta`, which is given the method name along
        // with the body.
        probeOctoFiesta(method, body)
        return body
    }

}
