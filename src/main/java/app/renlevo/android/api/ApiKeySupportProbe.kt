/*
 * Checks whether the server lists the apiKeyAuthentication extension, and returns false on any
 * failure instead of throwing. execute normalizes the base URL, builds the
 * getOpenSubsonicExtensions REST URL and sends one request on a copy of the client with a
 * five-second timeout for the whole call. The reply's subsonic-response object must have status ok
 * before its extension list is decoded and searched by exact name.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.OpenSubsonicExtensionsPayload
import app.renlevo.android.model.UrlNormalizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/** Asks the server whether it advertises the apiKeyAuthentication extension; any failure yields false. */
class ApiKeySupportProbe(private val baseUrl: String, private val client: OkHttpClient) {
    suspend fun execute(scope: CoroutineScope): Boolean {
        // A set Blocking.blockedFailure returns false before any network work.
        if (Blocking.blockedFailure != null) return false
        val normalized =
            UrlNormalizer.normalizeUrl(baseUrl.trim().removeSuffix("/"))
                ?: return false
        val url =
            SubsonicAuth.buildRestUrl(normalized, "getOpenSubsonicExtensions")
                ?: return false
        val fastClient = client.newBuilder()
            .callTimeout(5, TimeUnit.SECONDS)
            .build()
        return runCatching {
            fastClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use false
                // peekBody copies at most 256 KiB, so a longer body is cut off, fails to parse and
                // ends in false through runCatching.
                val body = resp.peekBody(256 * 1024).string()
                val root = Json { ignoreUnknownKeys = true }.parseToJsonElement(body)
                    .jsonObject["subsonic-response"]?.jsonObject
                    ?: return@use false
                // toString on a JSON string keeps its quotes, so "ok" with quotes is trimmed to ok
                // before the comparison.
                if (root["status"]?.toString()?.trim('"') != "ok") return@use false
                val ext = Json { ignoreUnknownKeys = true }
                    .decodeFromJsonElement(OpenSubsonicExtensionsPayload.serializer(), root)
                    .openSubsonicExtensions
                ext.any { it.name == "apiKeyAuthentication" }
            }
        }.getOrDefault(false)
    }
}
