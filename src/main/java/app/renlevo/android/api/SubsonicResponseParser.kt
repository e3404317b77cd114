/*
 * Classifies Subsonic URLs by their REST method name and detects failure status documents in
 * response bodies. The method name is the path segment after the last "rest", so the streaming and
 * cover checks share one lookup. extractSubsonicError guards size and type before handing text to
 * parseSubsonicStatus, which reads both XML and JSON answers. saveUsernameFromError turns error 41
 * on a token URL into a password-auth mark in ServerSettings.
 */
package app.renlevo.android.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.Response

object SubsonicResponseParser {

    private val streamingMethods = setOf("stream", "download", "getCoverArt", "getAvatar", "hls.m3u8")
    private val coverArtMethods = setOf("getCoverArt", "getAvatar")
    const val MAX_PEEK_BYTES = 64 * 1024L
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Example: /music/rest/stream.view gives "stream". A path that ends in "rest" or lacks it
     * gives null, which neither set contains.
     */
    private fun extractMethodName(url: HttpUrl): String? {
        val segments = url.pathSegments
        val restIndex = segments.lastIndexOf("rest")
        return if (restIndex >= 0 && restIndex + 1 < segments.size) {
            segments[restIndex + 1].removeSuffix(".view")
        } else null
    }

    fun isStreamRequest(url: HttpUrl): Boolean =
        extractMethodName(url) in streamingMethods

    fun isCoverArtRequest(url: HttpUrl): Boolean =
        extractMethodName(url) in coverArtMethods

    /**
     * This is a plain substring test, so application/xml, text/xml and application/json all match,
     * and a null header is false.
     */
    fun isJsonOrXml(contentType: String?): Boolean {
        val ct = contentType?.lowercase() ?: return false
        return "json" in ct || "xml" in ct
    }

    fun parseSubsonicStatus(body: String): SubsonicException.ApiErrorException? {
        val trimmed = body.trimStart()
        // A leading < selects a regex scan of XML, and anything else is parsed as JSON.
        // Unparseable JSON or a missing subsonic-response yields null instead of throwing.
        return if (trimmed.startsWith("<")) {
            if (!Regex("""status\s*=\s*"failed"""").containsMatchIn(trimmed)) return null
            val code = Regex("""<error[^>]*\bcode\s*=\s*"(\d+)"""").find(trimmed)
                ?.groupValues?.get(1)?.toIntOrNull() ?: 0
            val message = Regex("""<error[^>]*\bmessage\s*=\s*"([^"]*)"""").find(trimmed)
                ?.groupValues?.get(1) ?: ""
            SubsonicException.ApiErrorException(code, message)
        } else {
            val root = runCatching {
                json.parseToJsonElement(trimmed).jsonObject["subsonic-response"]?.jsonObject
            }.getOrNull() ?: return null
            val status = root["status"]?.jsonPrimitive?.content ?: return null
            if (status != "failed") return null
            val error = runCatching { root["error"]?.jsonObject }.getOrNull()
            val code = error?.get("code")?.jsonPrimitive?.intOrNull ?: 0
            val message = error?.get("message")?.jsonPrimitive?.content ?: ""
            SubsonicException.ApiErrorException(code, message)
        }
    }

    fun extractSubsonicError(response: Response): SubsonicException.ApiErrorException? {
        if (!response.isSuccessful) return null
        if (!isJsonOrXml(response.header("Content-Type"))) return null
        val responseBody = response.body ?: return null
        // Only successful JSON or XML answers are read, and a declared length above 64 KiB skips
        // parsing.
        if (responseBody.contentLength() > MAX_PEEK_BYTES) return null

        // Peeking one byte past the limit catches bodies of unknown length: 65,537 peeked bytes
        // exceed MAX_PEEK_BYTES and return null. Peeking leaves the response readable for the
        // caller.
        val peekedBody = runCatching { response.peekBody(MAX_PEEK_BYTES + 1L) }.getOrNull()
            ?: return null
        if (peekedBody.contentLength() > MAX_PEEK_BYTES) return null

        val bodyString = peekedBody.string()
        return parseSubsonicStatus(bodyString)
    }

    fun saveUsernameFromError(
        subsonicError: SubsonicException.ApiErrorException,
        url: HttpUrl,
        serverStore: ServerSettings,
    ): Boolean {
        // Error 41 on a token-authenticated URL: switch this server to password auth.
        if (subsonicError.code != 41 || !SubsonicAuth.hasTokenAuth(url)) return false
        val username = url.queryParameter("u") ?: return false
        serverStore.markPasswordAuth(url.toString(), username)
        return true
    }
}
