/*
 * Wraps a set of Subsonic-style server endpoints: the sonic path between two songs, extended
 * artist and album info, and listing, creating, updating and deleting internet radio stations.
 * Each public method passes an endpoint name and a parameter map to fetchRawResponse. Read methods
 * decode the returned string with the shared AppJson instance on Dispatchers.Default, then turn
 * the DTOs into app model types through DtoMapper. The create, update and delete methods send
 * their request and do not parse the reply.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.AlbumInfo2Payload
import app.renlevo.android.api.dto.ArtistInfo2Payload
import app.renlevo.android.api.dto.ArtistStatus
import app.renlevo.android.api.dto.InternetRadioPayload
import app.renlevo.android.api.dto.SonicMatchPayload
import app.renlevo.android.api.mapping.DtoMapper
import app.renlevo.android.model.AlbumInfo
import app.renlevo.android.model.ArtistInfo
import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.ServerSettings
import app.renlevo.android.model.Track
import kotlin.jvm.Volatile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

class SubsonicApi(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val settings: ServerSettings,
    private val credentials: SubsonicAuth,
    private val clientName: String,
) {
    private val json: Json = AppJson
    private val mutex = Mutex()

    @Volatile private var apiKeySupported: Boolean? = null
    @Volatile private var mode: Boolean? = null

    companion object {
        /** Runs a request against [url] on the IO dispatcher and reports whether it succeeded. */
        suspend fun isReachable(url: String, client: OkHttpClient): Boolean = withContext(Dispatchers.IO) {
            // runCatching turns any exception, such as an invalid URL rejected by Request.Builder
            // or a network failure, into false; use closes the response once isSuccessful is read.
            runCatching {
                client.newCall(Request.Builder().url(url).build()).execute().use { it.isSuccessful }
            }.getOrDefault(false)
        }
    }

    // ── Sonic path ──────────────────────────────────────────────────────

    suspend fun getSonicPath(startSongId: String, endSongId: String, steps: Int): List<Track> {
        // The steps argument goes to the server as its count parameter, converted to a string.
        val response = fetchRawResponse(
            "findSonicPath",
            mapOf(
                "startSongId" to startSongId,
                "endSongId" to endSongId,
                "count" to steps.toString(),
            ),
        )
        // Parsing runs on Dispatchers.Default so CPU-bound JSON decoding stays off the caller's
        // dispatcher.
        val body = withContext(Dispatchers.Default) { json.decodeFromString<SonicMatchPayload>(response) }
        // Produces one Track per sonicMatch entry, in server order.
        return body.sonicMatch.map { DtoMapper.toTrack(it.entry) }
    }

    // ── Artist and album info ───────────────────────────────────────────

    suspend fun getArtistInfo2(artistId: String): ArtistInfo {
        // includeNotPresent=true asks the server to also list similar artists missing from the
        // library; these become the NotPresent statuses below.
        val response = fetchRawResponse("getArtistInfo2", mapOf("id" to artistId, "includeNotPresent" to "true"))
        val body = withContext(Dispatchers.Default) { json.decodeFromString<ArtistInfo2Payload>(response) }
        val info = body.artistInfo2
        // mapNotNull drops every similar-artist entry for which ArtistStatus.from returns null.
        val statuses = info.similarArtist.mapNotNull { dto -> ArtistStatus.from(dto) }
        val missing = statuses.filterIsInstance<ArtistStatus.NotPresent>()
        // Image falls back from large to medium to small and is null if all three are absent. For
        // two missing artists, A with an image and B without, similarNames is [A, B] and
        // similarImages is {A to its URL}; duplicate names keep the last URL.
        return ArtistInfo(
            biography = info.biography,
            mbid = info.musicBrainzId,
            lastFmUrl = info.lastFmUrl,
            imageUrl = info.largeImageUrl ?: info.mediumImageUrl ?: info.smallImageUrl,
            similarArtists = statuses.filterIsInstance<ArtistStatus.InLibrary>().map { DtoMapper.toArtist(it.artist) },
            similarNames = missing.map { it.name },
            similarImages = missing.mapNotNull { m -> m.imageUrl?.let { m.name to it } }.toMap(),
        )
    }

    suspend fun getAlbumInfo2(albumId: String): AlbumInfo {
        val response = fetchRawResponse("getAlbumInfo2", mapOf("id" to albumId))
        val body = withContext(Dispatchers.Default) { json.decodeFromString<AlbumInfo2Payload>(response) }
        // This payload's field is albumInfo, not albumInfo2.
        val info = body.albumInfo
        return AlbumInfo(
            notes = info.notes,
            mbid = info.musicBrainzId,
            lastFmUrl = info.lastFmUrl,
            imageUrl = info.largeImageUrl ?: info.mediumImageUrl ?: info.smallImageUrl,
        )
    }

    // ── Internet radio ──────────────────────────────────────────────────

    suspend fun getInternetRadioStations(): List<RadioStation> {
        val response = fetchRawResponse("getInternetRadioStations")
        val body = withContext(Dispatchers.Default) { json.decodeFromString<InternetRadioPayload>(response) }
        // The station list is nested one level inside the internetRadioStations wrapper.
        return body.internetRadioStations.internetRadioStation.map { DtoMapper.toRadioStation(it) }
    }

    suspend fun createInternetRadioStation(name: String, streamUrl: String, homepageUrl: String?) {
        fetchRawResponse("createInternetRadioStation", buildStationParams(name, streamUrl, homepageUrl))
    }

    suspend fun updateInternetRadioStation(
        id: String,
        name: String,
        streamUrl: String,
        homepageUrl: String?,
    ) {
        // The plus operator builds a new map with id added to the shared station parameters.
        fetchRawResponse(
            "updateInternetRadioStation",
            buildStationParams(name, streamUrl, homepageUrl) + ("id" to id),
        )
    }

    suspend fun deleteInternetRadioStation(id: String) {
        fetchRawResponse("deleteInternetRadioStation", mapOf("id" to id))
    }

    // The homepage URL is only sent when it is present and not blank.
    private fun buildStationParams(
        name: String,
        streamUrl: String,
        homepageUrl: String?,
    ): Map<String, String> = buildMap {
        put("name", name)
        put("streamUrl", streamUrl)
        // For example, a homepage of "  " or null leaves the key out of the map.
        homepageUrl?.takeIf { it.isNotBlank() }?.let { put("homepageUrl", it) }
    }
}
