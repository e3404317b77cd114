package app.renlevo.android.api

import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.LyricsParser
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Client for the public LRCLIB lyrics database (https://lrclib.net). Selection of the returned lyrics is done by
 * [LyricsParser]; this is the thin network adapter over OkHttp.
 */
class LrcLibClient(
    private val baseUrl: String = "https://lrclib.net",
    private val httpClient: OkHttpClient = OkHttpClient(),
) {
    /**
     * Undeclared response fields are skipped instead of failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Builds the GET /api/get URL, letting OkHttp encode the query parameters. Returns null if the track or artist
     * name is missing or blank; album and duration are only added when present.
     */
    fun buildSearchUrl(trackName: String?, artistName: String?, albumName: String?, durationSeconds: Int?): HttpUrl? {
        val track = trackName?.trim() ?: ""
        val artist = artistName?.trim() ?: ""
        if (track.isEmpty() || artist.isEmpty()) return null

        // An unparseable baseUrl yields null, which lookup reports as NotFound.
        val url = "$baseUrl/api/get".toHttpUrlOrNull() ?: return null
        return url.newBuilder().apply {
            addQueryParameter("track_name", track)
            addQueryParameter("artist_name", artist)
            albumName?.trim()?.takeIf { it.isNotEmpty() }?.let { addQueryParameter("album_name", it) }
            // Zero or negative durations are omitted rather than sent.
            durationSeconds?.takeIf { it > 0 }?.let { addQueryParameter("duration", it.toString()) }
        }.build()
    }

    /** Fetches lyrics for one track, or null on any miss or failure. */
    fun fetchLyrics(trackName: String?, artistName: String?, albumName: String?, durationSeconds: Int?): Lyrics? {
        return lookup(trackName, artistName, albumName, durationSeconds).lyricsOrNull()
    }

    /**
     * Looks up one track. A missing URL, a 404 or a response without usable lyrics is [LrcLibResult.NotFound];
     * transport errors, other status codes and unparseable bodies are [LrcLibResult.Failed].
     */
    fun lookup(trackName: String?, artistName: String?, albumName: String?, durationSeconds: Int?): LrcLibResult {
        val url = buildSearchUrl(trackName, artistName, albumName, durationSeconds) ?: return LrcLibResult.NotFound
        val (code, body) = try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "RenleVo (https://music-player.example)")
                .build()
            // The body is read before use closes the response, and only for status 200.
            httpClient.newCall(request).execute().use { response ->
                response.code to (if (response.code == 200) response.body?.string() else null)
            }
        } catch (e: Exception) {
            // Any exception from building or executing the call, or reading the body, is a
            // failure.
            return LrcLibResult.Failed
        }
        // A 404 means no matching track, so it is a miss rather than a failure.
        if (code == 404) return LrcLibResult.NotFound
        if (code == 200 && body != null) {
            // A body that does not decode as Response counts as Failed, not NotFound.
            val lrcResponse = runCatching { json.decodeFromString<Response>(body) }.getOrNull()
                ?: return LrcLibResult.Failed
            val lyrics = LyricsParser.parse(
                lrcResponse.syncedLyrics,
                lrcResponse.plainLyrics,
                lrcResponse.trackName,
                lrcResponse.artistName
            )
            return if (lyrics == null) LrcLibResult.NotFound else LrcLibResult.Found(lyrics)
        }
        // Reached for any status other than 200 or 404, and for a 200 with no body.
        return LrcLibResult.Failed
    }

    @Serializable
    private data class Response(
        val id: Int? = null,
        val trackName: String? = null,
        val artistName: String? = null,
        val albumName: String? = null,
        val duration: Double? = null,
        val instrumental: Boolean? = null,
        val plainLyrics: String? = null,
        val syncedLyrics: String? = null
    )
}
