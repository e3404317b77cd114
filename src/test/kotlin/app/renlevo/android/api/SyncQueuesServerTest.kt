/*
 * Runs the offline queues for favourites and playlist adds, and paged song loading, against the
 * live test music server through SubsonicApi. Each queue persists its pending work through a
 * getter and setter over a local string, so a test sees queued work as non-null and a drained
 * queue as null. Being offline is set by a flag for the favourite queue. For playlists, a second
 * SubsonicApi points at an address the tests expect to be unreachable.
 */
package app.renlevo.android.api

import app.renlevo.android.model.ServerConfig
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient

/** The favourite and playlist queues and the paged song search, through SubsonicApi against the music server. */
class SyncQueuesServerTest {
    private val http = OkHttpClient()
    private val config = ServerConfig(baseUrl = TestMusicServer.url, username = "demo", password = "demo")
    private val api = SubsonicApi(config, http, settings = ServerSettings())
    private val missingId = "00000000-0000-0000-0000-000000000000"

    @Test
    fun `a heart made offline waits, reaches the server on the next pass, and one the server refuses is dropped`() = runBlocking<Unit> {
        val song = api.searchTracks("Undertow").single()
        var stored: String? = null
        var offline = true
        // The offline flag is read through offlineCheck on each call, so flipping the local
        // variable changes what the queue sees without rebuilding it.
        val queue = FavoriteSyncQueue(PendingFavoritesStore({ stored }, { stored = it }), retryDelays = emptyList(),
            offlineCheck = { offline }, syncPausedCheck = { false })
        val send = StarActionFactory.create { api }

        // While offline the star is queued and persisted, and the server does not list the song
        // yet.
        assertEquals(FavoriteSendState.QUEUED, queue.setFavoriteStarred(true, FavoriteKind.SONG, song.id, send))
        assertNotNull(stored)
        assertTrue(song.id !in api.search().tracks.map { it.id })
        offline = false
        queue.retryPending(send)
        assertTrue(song.id in api.search().tracks.map { it.id })
        assertNull(stored)

        // A star for an id the server does not know is refused, and a refused item is dropped
        // rather than kept pending.
        assertEquals(FavoriteSendState.REFUSED, queue.setFavoriteStarred(true, FavoriteKind.SONG, missingId, send))
        assertFalse(queue.hasPendingFavorites)
        // Unstarring while online goes straight out, and the song leaves the server's list again.
        assertEquals(FavoriteSendState.SENT, queue.setFavoriteStarred(false, FavoriteKind.SONG, song.id, send))
        assertTrue(song.id !in api.search().tracks.map { it.id })
    }

    @Test
    fun `a playlist made while the server is unreachable is created with its later adds on the next drain`() = runBlocking<Unit> {
        val songs = api.searchTracks("Tide", songCount = 20) + api.searchTracks("Water")
        var stored: String? = null
        val queue = PlaylistAddQueue(JsonPendingPlaylistAddStore({ stored }, { stored = it }))
        // Sends through this client fail to connect, so the queue takes its queued path.
        val down = SubsonicApi(config.copy(baseUrl = "http://127.0.0.1:1"), http, settings = ServerSettings())

        // The create lambda fails on the unreachable client, so the create is queued under a local
        // id that later adds can target.
        val queued = queue.submitCreate("Queued list", listOf(songs[0].id)) { down.createPlaylist("Queued list", listOf(songs[0].id))!! }
        val localId = assertIs<CreateOutcome.Queued>(queued).localId
        assertEquals(SendState.Queued, queue.submitAdd(localId, listOf(songs[1].id)) { down.addTracksToPlaylist(localId, listOf(songs[1].id)) })
        val refused = queue.submitAdd(missingId, listOf(songs[1].id)) { api.addTracksToPlaylist(missingId, listOf(songs[1].id)) }
        // A refusal from the reachable server is returned, not queued, with the server's
        // ServerErrorException and its code 70.
        assertEquals(70, assertIs<ApiErrors.ServerErrorException>(assertIs<SendState.Refused>(refused).error).code)

        var created: Pair<String, String>? = null
        // syncWith creates the playlist and then sends its queued add, and reports the local id
        // paired with the server's new id through the last callback; onCreateLost must not fire
        // here.
        val result = assertNotNull(queue.syncWith(api, onCreateLost = { error("create lost") }) { local, remote -> created = local to remote })
        assertEquals(2, result.sent.size)
        val remoteId = assertNotNull(created).second
        assertEquals(localId, created!!.first)
        assertEquals(listOf(songs[0].id, songs[1].id), api.fetchPlaylistWithTracks(remoteId).second.map { it.id })
        assertFalse(queue.hasPending())
        // Deleted so the shared server keeps no playlist from this run.
        api.deletePlaylist(remoteId)
    }

    @Test
    fun `a queued create that gets no playlist id takes its queued adds with it`() = runBlocking<Unit> {
        var stored: String? = null
        val queue = PlaylistAddQueue(JsonPendingPlaylistAddStore({ stored }, { stored = it }))
        // Filled directly, with no send attempt, so both items are pending under local-1.
        queue.enqueueCreate("local-1", "Lost list", listOf("a"), null, null)
        queue.enqueueAdd("local-1", listOf("b"))
        var lost = 0
        // The create lambda gives null, so the create is lost: onCreateLost runs once and the
        // queued add goes with it, while the created callback must not run.
        queue.drain(PlaylistSongAdder.from(api), { null }, onCreateLost = { lost++ }) { _, _ -> error("not created") }
        assertEquals(1, lost)
        assertFalse(queue.hasPending())
    }

    @Test
    fun `all songs load page by page through an empty search, each song once`() = runBlocking<Unit> {
        // Offsets 0, 5, 10 and 15 with a page size of 5 over the 17 songs of the test library give
        // three full pages and a last page of 2.
        val pages = listOf(0, 5, 10, 15).map { loaded -> assertNotNull(fetchTracks(api, loaded, 5)) }
        assertEquals(listOf(5, 5, 5, 2), pages.map { it.size })
        assertEquals(17, pages.flatten().map { it.id }.toSet().size)
        // An offset at the end of the library gives an empty list, not null.
        assertEquals(emptyList(), fetchTracks(api, 17, 5))
    }
}
