/*
 * Decodes Subsonic JSON bodies with a lenient Json setup and checks that the DTOs map onto model
 * albums, tracks, playlists and error envelopes. A body is either unwrapped from
 * "subsonic-response" by inner, as the album test does, or decoded through a payload or envelope
 * serializer. Each test builds its own body, so the tests share only the Json instance.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.AlbumDto
import app.renlevo.android.api.dto.AlbumPayload
import app.renlevo.android.api.dto.PlaylistPayload
import app.renlevo.android.api.dto.SubsonicEnvelopeWrapper
import app.renlevo.android.api.mapping.toAlbum
import app.renlevo.android.api.mapping.toTrack
import app.renlevo.android.model.ArtistCredit
import app.renlevo.android.model.ContentRating
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class DtoMappingTest {
    /**
     * ignoreUnknownKeys lets the song's unknownField pass. With explicitNulls off, absent nullable
     * fields decode as null. coerceInputValues turns a null or unknown value for a non-null field
     * into its default.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; isLenient = true; explicitNulls = false }

    /** The payload inside a whole body, as the request path hands it on. */
    private fun inner(body: String) = json.parseToJsonElement(body).jsonObject["subsonic-response"]!!

    @Test
    fun `an OpenSubsonic album answer becomes the model's album and tracks`() {
        // The body holds everything the mapping must reshape: userRating 0, an artist credit with
        // an empty id, an original date with only a year and month, genres as objects on the album
        // but as strings on the song, and a nested replayGain object.
        val body = """{"subsonic-response":{"status":"ok","version":"1.16.1","openSubsonic":true,"album":{
            "id":"al-1","name":"Low Tide","artist":"The Sine Waves","artistId":"ar-1","year":2019,"songCount":2,
            "duration":21,"starred":"2024-05-01T10:00:00Z","userRating":0,"genres":[{"name":"Ambient"}],
            "explicitStatus":"clean","originalReleaseDate":{"year":2019,"month":3},
            "artists":[{"id":"ar-1","name":"The Sine Waves"},{"id":"","name":"Guest"}],
            "song":[{"id":"s-1","title":"Slack Water","track":1,"duration":12,"size":200000,"genres":["Ambient","Drone"],
              "albumArtists":[{"id":"ar-1","name":"The Sine Waves"}],"replayGain":{"trackGain":-3.5},"explicitStatus":"explicit",
              "contributors":[{"role":"composer","artist":{"id":"ar-9","name":"Ada"}}],"unknownField":1},
              {"id":"s-2","title":"Undertow","isrc":"GB1234567890"}]}}}"""
        val payload = json.decodeFromJsonElement(AlbumPayload.serializer(), inner(body))
        val album = payload.album.toAlbum()
        assertEquals(listOf("Low Tide", "2024-05-01T10:00:00Z"), listOf(album.name, album.starredAt))
        // The sort date packs year, month and day as yyyymmdd, with a missing day as 00. For
        // example, 2019 and month 3 give 20190300.
        assertEquals(20190300, album.sortableDate)
        // A user rating of 0 is expected to map to null, not to 0.
        assertEquals(null, album.userRating)
        assertEquals(listOf("Ambient"), album.genres)
        // Guest's empty id is expected to become a null id, not an empty string.
        assertEquals(listOf(ArtistCredit("The Sine Waves", "ar-1"), ArtistCredit("Guest", null)), album.credits)
        // The destructuring needs at least two songs in the album.
        val (first, second) = payload.album.song.map { it.toTrack() }
        assertEquals(listOf("Ambient", "Drone"), first.genres)
        assertEquals(ContentRating.EXPLICIT, first.explicitStatus)
        assertEquals(-3.5f, first.replayGainTrackDb)
        assertEquals("The Sine Waves", first.albumArtist)
        // Only contributors with role "composer" are expected to land in composers.
        assertEquals(listOf(ArtistCredit("Ada", "ar-9")), first.composers)
        // A single isrc string is expected to become a one-item list.
        assertEquals(listOf("GB1234567890"), second.isrc)
    }

    @Test
    fun `a playlist keeps the entries that decode and counts the rest, and a failed answer carries its code`() {
        val playlist = json.decodeFromString(
            PlaylistPayload.serializer(),
            """{"playlist":{"id":"p-1","name":"Mix","public":true,"songCount":3,"entry":[{"id":"s-1","title":"A"},{"title":"no id"},{"id":"s-3"}]}}""",
        ).playlist
        // The entry with no id is dropped and counted in undecodableCount, while "s-3", which has
        // an id but no title, is kept.
        assertEquals(listOf("s-1", "s-3"), playlist.entry.tracks.map { it.id })
        assertEquals(1, playlist.entry.undecodableCount)
        // The JSON key "public" is expected to land in isPublic.
        assertEquals(true, playlist.isPublic)
        val failed = json.decodeFromString(
            SubsonicEnvelopeWrapper.serializer(),
            """{"subsonic-response":{"status":"failed","version":"1.16.1","error":{"code":70,"message":"not found"}}}""",
        ).response
        // A "failed" status gives isOk false, and the error's code survives decoding.
        assertFalse(failed.isOk)
        assertEquals(70, failed.error?.code)
    }

    @Test
    fun `an empty original release date leaves the sort date to the release date`() {
        val album = json.decodeFromString(AlbumDto.serializer(),
            """{"id":"al-2","year":2020,"originalReleaseDate":{},"releaseDate":{"year":2020,"month":6,"day":15}}""").toAlbum()
        // An empty originalReleaseDate object gives way to releaseDate, so 2020-06-15 packs to
        // 20200615.
        assertEquals(20200615, album.sortableDate)
    }
}
