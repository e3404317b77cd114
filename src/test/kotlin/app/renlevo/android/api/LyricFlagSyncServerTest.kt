/*
 * Runs a flag, a sync and an unflag in that order against the test music server, since each step
 * reads what the one before left there. A FavoriteSyncQueue backed by a local string feeds the
 * worker; it has no retry delays, and its offline and pause checks are off. A FlagSource over an
 * in-memory map stands in for the device. The finally block deletes every flagged playlist of the
 * user, so later runs start from none.
 */
package app.renlevo.android.api

import app.renlevo.android.model.FlagSource
import app.renlevo.android.model.KeyValueStore2
import app.renlevo.android.model.PlaylistFlags
import app.renlevo.android.model.ServerConfig
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient

/** Lyrics flags through LyricFlagSyncWorker into the account's flag playlist on the music server, and back. */
class LyricFlagSyncServerTest {
    /**
     * server is the playlist adapter over this same api, so calls through either one reach the
     * same account.
     */
    private val api = SubsonicApi(ServerConfig(baseUrl = TestMusicServer.url, username = "demo", password = "demo"), OkHttpClient(), settings = ServerSettings())
    private val server = PlaylistAdapters.adapt(api)

    @Test
    fun `a flag makes the flag playlist, a sync pulls it onto the device, and an unflag takes the song out`() = runBlocking<Unit> {
        val song = api.searchTracks("Undertow").single()
        var stored: String? = null
        // The store's read and write lambdas share "stored", so the queue's pending state lives
        // only in this test.
        val queue = FavoriteSyncQueue(PendingFavoritesStore({ stored }, { stored = it }), retryDelays = emptyList(),
            offlineCheck = { false }, syncPausedCheck = { false })
        val sync = LyricFlagSyncWorker(queue, { server }, { "demo" }, offlineCheck = { false })
        val values = HashMap<String, String>()
        val device = FlagSource(TestMusicServer.url, "demo", object : KeyValueStore2 {
            override fun getValue(key: String) = values[key]
            override fun setValue(key: String, value: String) { values[key] = value }
        })
        try {
            assertEquals(FavoriteSendState.SENT, sync.sendFavorite(song.id, true))
            // single() expects exactly one flagged playlist for "demo", which depends on the
            // cleanup of earlier runs.
            val playlist = PlaylistFlags.filterFlagged(server.getPlaylists(), "demo").single()
            assertTrue(PlaylistFlags.hasFlagMarker(playlist.comment))
            assertEquals(listOf(song.id), server.getTrack(playlist.id).tracks.map { it.id })

            // The sync is expected to report true and to leave the device holding exactly the
            // flagged song.
            assertTrue(sync.syncFlags(device))
            assertEquals(listOf(song.id), device.all().map { it.trackId })

            assertEquals(FavoriteSendState.SENT, sync.sendFavorite(song.id, false))
            // Unflagging empties the playlist, which itself is expected to remain.
            assertEquals(emptyList(), server.getTrack(playlist.id).tracks)
        } finally {
            PlaylistFlags.filterFlagged(server.getPlaylists(), "demo").forEach { api.deletePlaylist(it.id) }
        }
    }
}
