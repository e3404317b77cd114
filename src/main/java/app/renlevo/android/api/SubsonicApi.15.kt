/*
 * Wraps the server's lyrics and jukebox endpoints. Each public call builds a map of query
 * parameters and passes it to fetchRawResponse. The JSON body is decoded on Dispatchers.Default to
 * keep parsing off the caller's thread. Payload DTOs are then turned into model types through
 * DtoMapper. Lyrics looked up by id go through LyricsResponseParser to choose one structured
 * entry, while jukebox calls turn any failure except cancellation into null.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.JukeboxPayload
import app.renlevo.android.api.dto.LyricsPayload
import app.renlevo.android.api.mapping.DtoMapper
import app.renlevo.android.model.JukeboxCommand
import app.renlevo.android.model.JukeboxStatus
import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.ServerSettings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient

class SubsonicApi private constructor(
    private val httpClient: OkHttpClient,
    private val baseUrl: String,
    private val settings: ServerSettings,
    private val session: ServerSession,
    private val username: String,
    private val clientName: String,
    private val json: Json,
    private val pageSize: Int,
    private val lazyService: Lazy<TrackSearchClient>
) {
    private val mutex = Mutex()
    @Volatile private var cachedAvailability: Boolean? = null
    @Volatile private var cachedCapability: Boolean? = null

    private val trackSearchClient: TrackSearchClient
        get() = lazyService.value

    /**
     * Requests enhanced lyrics and reads lyricsList.structuredLyrics from the raw JSON tree.
     * LyricsResponseParser parses that array and picks one entry. Returns null when nothing is
     * picked or when the mapped lyrics are empty.
     */
    suspend fun getLyricsById(id: String): Lyrics? {
        val body = fetchRawResponse("getLyricsBySongId", mapOf("id" to id, "enhanced" to "true"))
        val root = withContext(Dispatchers.Default) { json.decodeFromString<JsonObject>(body) }
        // A missing or non-object lyricsList leaves the container null, so a null structuredArray
        // is handed to the parser.
        val container = root["lyricsList"] as? JsonObject
        val structuredArray = container?.get("structuredLyrics")
        val list = LyricsResponseParser.parseLyrics(json, structuredArray)
        val picked = LyricsResponseParser.pickBest(list)
        val mapped = picked
        if (mapped == null) return null
        return mapped.let { dto ->
            val lyrics = DtoMapper.toLyrics(dto)
            if (lyrics.isEmpty()) null else lyrics
        }
    }

    /**
     * Only non-null artist and title are sent, so with both null the request carries no
     * parameters. Unlike getLyricsById, an empty mapped result is returned as is rather than
     * turned into null.
     */
    suspend fun getLyricsByArtistTitle(artist: String?, title: String?): Lyrics? {
        val params = buildMap<String, String> {
            if (artist != null) put("artist", artist)
            if (title != null) put("title", title)
        }
        val body = fetchRawResponse("getLyrics", params)
        val response = withContext(Dispatchers.Default) { json.decodeFromString<LyricsPayload>(body) }
        return DtoMapper.toLyrics(response.lyrics)
    }

    /**
     * runCatching turns every failure, including decoding errors, into null. CancellationException
     * is rethrown so that coroutine cancellation still propagates.
     */
    suspend fun jukeboxControl(
        command: JukeboxCommand,
        songIds: List<String> = emptyList(),
        index: Int? = null,
        offset: Int? = null,
        gain: Float? = null,
    ): JukeboxStatus? =
        runCatching { performJukeboxControl(command, songIds, index, offset, gain) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()

    private suspend fun performJukeboxControl(
        command: JukeboxCommand,
        songIds: List<String>,
        index: Int?,
        offset: Int?,
        gain: Float?,
    ): JukeboxStatus? {
        val params = buildMap<String, String> {
            put("action", command.wire)
            if (index != null) put("index", index.toString())
            if (offset != null) put("offset", offset.toString())
            // Gain is clamped to the range 0 to 1 before sending, so 1.4f goes out as "1.0" and
            // -0.2f as "0.0".
            if (gain != null) put("gain", gain.coerceIn(0f, 1f).toString())
        }
        // Each song id is sent as its own repeated "id" query parameter
        val repeat = songIds.map { "id" to it }
        val raw = fetchRawResponse("jukeboxControl", params, repeat)
        val parsed = withContext(Dispatchers.Default) { json.decodeFromString<JukeboxPayload>(raw) }
        val status = parsed.jukeboxStatus
        val playlist = parsed.jukeboxPlaylist
        // A playlist response takes priority because it also carries the queue, mapped track by
        // track. The status branch sets no queue, and a response with neither part yields null.
        return when {
            playlist != null -> JukeboxStatus(
                currentIndex = playlist.currentIndex,
                playing = playlist.playing,
                gain = playlist.gain,
                position = playlist.position,
                queue = playlist.entry.map(DtoMapper::toTrack),
            )
            status != null -> JukeboxStatus(
                currentIndex = status.currentIndex,
                playing = status.playing,
                gain = status.gain,
                position = status.position,
            )
            else -> null
        }
    }
}
