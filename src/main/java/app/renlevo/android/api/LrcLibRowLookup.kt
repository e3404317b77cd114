package app.renlevo.android.api

import app.renlevo.android.model.librarydoctor.LrcLibLookupResult
import app.renlevo.android.model.librarydoctor.LrcLibRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Row-based LRCLIB lookup for LibraryDoctor.
 *
 * Implements [LyricsService]; the result is mapped to a [LrcLibLookupResult].
 */
class LrcLibRowLookup(
    // `renlevo.lrcLib` (system property) or `RENLEVO_LRCLIB` points it at another server, as for the player's lyrics.
    private val baseUrl: String = System.getProperty("renlevo.lrcLib") ?: System.getenv("RENLEVO_LRCLIB") ?: "https://lrclib.net",
    private val http: OkHttpClient = OkHttpClient(),
) : LyricsService {
    // Used only to build the request URL; the request itself runs on [http].
    private val client = LrcLibClient(baseUrl, http)
    /**
     * Keys absent from Row would otherwise make decoding throw, which would end as Failed.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Every field defaults to null, so a missing key decodes as null instead of rejecting the
     * whole row.
     */
    @Serializable
    private data class Row(
        val id: Int? = null,
        val trackName: String? = null,
        val artistName: String? = null,
        val albumName: String? = null,
        val duration: Double? = null,
        val instrumental: Boolean? = null,
        val plainLyrics: String? = null,
        val syncedLyrics: String? = null,
    )

    override suspend fun search(
        trackName: String,
        artistName: String,
        albumName: String,
        duration: Int?,
    ): LrcLibLookupResult = withContext(Dispatchers.IO) {
        // Without a title and an artist there is nothing to look up.
        if (trackName.isEmpty() || artistName.isEmpty()) return@withContext LrcLibLookupResult.NotFound

        val url = client.buildSearchUrl(trackName, artistName, albumName, duration)
            ?: return@withContext LrcLibLookupResult.NotFound

        /**
         * The body is read inside use and only for a 200, so the response is always closed and
         * error bodies are never read.
         */
        val (code, body) = try {
            http.newCall(
                Request.Builder().url(url).header("User-Agent", "RenleVo (https://player.example)").build()
            ).execute().use { r -> r.code to if (r.code == 200) r.body?.string() else null }
        } catch (_: Exception) {
            // Any exception from the call ends as Failed, never NotFound.
            return@withContext LrcLibLookupResult.Failed
        }

        /**
         * 404 is the only status read as no match; every other non-200 status is Failed.
         */
        if (code == 404) return@withContext LrcLibLookupResult.NotFound
        if (code != 200 || body == null) return@withContext LrcLibLookupResult.Failed

        /**
         * Malformed JSON gives Failed rather than NotFound.
         */
        val row = runCatching { json.decodeFromString<Row>(body) }.getOrNull()
            ?: return@withContext LrcLibLookupResult.Failed

        // A row without any lyric text counts only when it is flagged instrumental.
        if (row.syncedLyrics.isNullOrBlank() && row.plainLyrics.isNullOrBlank()) {
            // A null instrumental flag counts as false.
            return@withContext if (row.instrumental == true) LrcLibLookupResult.Instrumental
            else LrcLibLookupResult.NotFound
        }

        LrcLibLookupResult.Found(
            LrcLibRow(
                id = row.id,
                trackName = row.trackName,
                artistName = row.artistName,
                albumName = row.albumName,
                duration = row.duration,
                instrumental = row.instrumental,
                plainLyrics = row.plainLyrics,
                syncedLyrics = row.syncedLyrics,
            )
        )
    }
}
