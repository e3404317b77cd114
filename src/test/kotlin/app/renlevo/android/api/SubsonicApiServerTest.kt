/*
 * Exercises SubsonicApi against the live test music server as user demo: sign-in, browsing,
 * search, streaming, stars, playlists and scrobbling. All clients share one OkHttpClient and one
 * config, and api() swaps in a changed config or ServerSettings where a test needs it. Tests that
 * write to the server undo their changes or clear leftovers first, because its state carries over
 * between runs.
 */
package app.renlevo.android.api

import app.renlevo.android.model.Bitrate
import app.renlevo.android.model.ServerConfig
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request

/** The client against the music server of this machine (stubs/music-server): no canned answers. */
class SubsonicApiServerTest {
    private val http = OkHttpClient()
    private val config = ServerConfig(baseUrl = TestMusicServer.url, username = "demo", password = "demo")
    private fun api(config: ServerConfig = this.config, settings: ServerSettings = ServerSettings()) =
        SubsonicApi(config, http, settings = settings)

    @Test
    fun `signs in by token and by hex password, and a wrong password is the server code 40`() = runBlocking<Unit> {
        assertTrue(api().ping().openSubsonic)
        // markPasswordAuth for this server and user is expected to make the client sign in with
        // the password instead of a token.
        val legacy = ServerSettings().apply { markPasswordAuth(config.baseUrl, config.username) }
        assertEquals("supysonic", api(settings = legacy).getServerInfo().type)
        // A wrong password is expected to throw ServerErrorException with code 40, which the
        // classifier also reads as a rejection.
        val refused = assertFailsWith<ApiErrors.ServerErrorException> { api(config.copy(password = "wrong")).ping() }
        assertEquals(40, refused.code)
        assertTrue(ErrorClassifier.isServerRejection(refused))
    }

    @Test
    fun `browses artists, an album with its songs, finds a song by search3 and streams its bytes`() = runBlocking<Unit> {
        val api = api()
        val sine = api.getArtists().single { it.name == "The Sine Waves" }
        val (artist, albums) = api.getArtistWithAlbums(sine.id)
        assertEquals("The Sine Waves", artist.name)
        assertTrue(albums.map { it.name }.containsAll(listOf("Low Tide", "High Tide")))
        val (album, songs) = api.getAlbumWithSongs(albums.single { it.name == "Low Tide" }.id)
        assertEquals(2019, album.year)
        // Songs come back in track order, so songs[1] is "Undertow", the only match its search is
        // expected to return.
        assertEquals(listOf("Slack Water", "Undertow", "Moon Pull"), songs.map { it.title })
        assertEquals(listOf(songs[1].id), api.searchTracks("Undertow").map { it.id })

        // The ORIGINAL bitrate stream URL is fetched with the same plain OkHttpClient, and a
        // successful response is required before its bytes are read.
        val bytes = http.newCall(Request.Builder().url(api.getStreamUrl(songs[0].id, Bitrate.ORIGINAL)).build()).execute()
            .use { response -> assertTrue(response.isSuccessful); response.body!!.bytes() }
        assertTrue(bytes.size > 10_000, "a 12 s song streams more than ${bytes.size} bytes")
    }

    @Test
    fun `stars and unstars, makes, changes and deletes a playlist, and scrobbles`() = runBlocking<Unit> {
        val api = api()
        // These search results supply only the second playlist entry, and ifEmpty stops the test
        // when the search finds nothing.
        val songs = api.searchTracks("Tide", songCount = 20).ifEmpty { error("no songs") }
        // The song is found by walking every artist's albums, and single() requires exactly one
        // album named "Pulse Width".
        val song = api.getAlbumWithSongs(api.getArtists().flatMap { api.getArtistWithAlbums(it.id).second }
            .single { it.name == "Pulse Width" }.id).second.first()
        runCatching { api.unstarItems(song.id, StarKind.SONG) } // a star left on the shared server by an earlier run
        api.starItems(song.id)
        // search() with no query is expected to list the starred song, and to stop listing it once
        // it is unstarred.
        assertTrue(song.id in api.search().tracks.map { it.id })
        api.unstarItems(song.id, StarKind.SONG)
        assertTrue(song.id !in api.search().tracks.map { it.id })

        val id = assertNotNull(api.createPlaylist("API test list", listOf(song.id)))
        // The update sets the comment and adds one song after the existing one, as the expected
        // order shows.
        api.updatePlaylist(id, "two songs", null, listOf(songs.first().id), emptyList())
        val (playlist, tracks) = api.fetchPlaylistWithTracks(id)
        assertEquals("two songs", playlist.comment)
        assertEquals(listOf(song.id, songs.first().id), tracks.map { it.id })
        // Removal is by entry index, so 0 drops the first song.
        api.removeSongsFromPlaylist(id, listOf(0))
        assertEquals(listOf(songs.first().id), api.fetchPlaylistWithTracks(id).second.map { it.id })
        api.deletePlaylist(id)
        assertTrue(api.fetchPlaylists().none { it.id == id })

        // A missing play count is taken as 0, and one submitted scrobble is expected to raise it
        // by exactly one.
        val before = api.loadTrack(song.id).playCount ?: 0
        api.scrobble(song.id, submission = true, time = System.currentTimeMillis())
        assertEquals(before + 1, api.loadTrack(song.id).playCount)
    }
}
