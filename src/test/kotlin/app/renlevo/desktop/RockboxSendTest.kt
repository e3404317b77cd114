/*
 * Sends an album, a list of songs and a playlist to a Rockbox player and checks the files that
 * land under its root. The root is a fresh temporary folder holding a .rockbox folder, offered to
 * a device monitor built with that folder as its only mount. sent builds a job from the monitor's
 * selection, runs it, then polls until every expected file exists with content. A second test puts
 * a file at an older path, names it as superseded for the song, and waits until that file is gone
 * and the new copy is in place. stop cancels the scope and deletes the folder after each test.
 */
package app.renlevo.desktop

import app.renlevo.android.api.TestMusicServer
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.player.heldForTheRun
import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxDeviceMonitor
import app.renlevo.desktop.rockbox.RockboxSendJob
import app.renlevo.desktop.rockbox.RockboxSendSettings
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Send to RockBox (the view model's `sendToRockbox`): an album, a playlist and picked songs land on the picked player. */
class RockboxSendTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val app = AppController(scope).also(heldForTheRun::add)
    /**
     * Each test instance gets its own folder, deleted in stop, so files from one test never show
     * in another.
     */
    private val mount = Files.createTempDirectory("RENLEVO_PLAYER").toFile().also { File(it, ".rockbox").mkdirs() }
    // The player as the sidebar picks it (the view model's own monitor looks under /media only).
    private val monitor = RockboxDeviceMonitor(listMounts = { listOf(mount) }, grantedNames = { emptySet() }, onGranted = {})

    @AfterTest
    fun stop() {
        // The scope is cancelled first so no send is still writing while the folder is deleted.
        scope.cancel()
        mount.deleteRecursively()
    }

    private suspend fun sent(target: BrowseTarget, vararg paths: String) {
        // The job sends to whichever device the monitor has selected, so select must run before
        // the first send.
        PlaybackJobBuilder(monitor, app, target, app.toasts, app.rockboxSender).runSuspending(scope)
        // File.length is 0 for a missing file, so this waits for each path both to exist and to
        // hold data, up to 60 seconds.
        withTimeout(60_000) { while (!paths.all { File(mount, it).length() > 0 }) delay(100) }
    }

    @Test
    fun anAlbumAPlaylistAndTwoPickedSongsAreCopiedToThePlayer() = runBlocking {
        assertTrue(app.switchSession(ServerConfig(baseUrl = TestMusicServer.url, username = "demo", password = "demo")))
        // Selecting the mount makes it the target of every send below.
        monitor.select(mount)
        val api = app.currentApi!!
        val songs = api.search("Tide", artistCount = 0, albumCount = 0, songCount = 20).tracks
        val spring = songs.first { it.title == "Spring Tide" }
        val moon = api.search("Moon Pull", artistCount = 0, albumCount = 0, songCount = 5).tracks.first { it.title == "Moon Pull" }

        // Paths follow Music/<artist>/<album>/<two-digit track> <title>.<ext>, as both High Tide
        // songs show.
        sent(BrowseTarget.Album(spring.albumId!!), "Music/The Sine Waves/High Tide/01 Spring Tide.mp3", "Music/The Sine Waves/High Tide/02 Storm Surge.mp3")
        // Spring Tide was already sent with its album; only Moon Pull's path is awaited, and the
        // count below shows Spring Tide was not copied twice.
        sent(BrowseTarget.Tracks(listOf(moon.id, spring.id)), "Music/The Sine Waves/Low Tide/03 Moon Pull.mp3")
        val playlistId = api.createPlaylist("Rockbox Send", listOf(moon.id))!!
        try {
            // A playlist goes to Playlists/<name>.m3u8, with its songs' file names listed inside.
            sent(BrowseTarget.Playlist(playlistId), "Playlists/Rockbox Send.m3u8")
            assertTrue(File(mount, "Playlists/Rockbox Send.m3u8").readText().contains("Moon Pull.mp3"))
        } finally {
            // The playlist is removed from the server even when an assertion fails.
            api.deletePlaylist(playlistId)
        }
        // An empty list finishes with a toast and writes nothing, so there is nothing to wait for.
        PlaybackJobBuilder(monitor, app, BrowseTarget.Tracks(emptyList()), app.toasts, app.rockboxSender).runSuspending(scope)
        assertEquals("Nothing to send to the player", app.toasts.current?.text)
        // Exactly 2 mp3 files in High Tide: Spring Tide and Storm Surge, with no second Spring
        // Tide from the track send.
        assertEquals(2, File(mount, "Music/The Sine Waves/High Tide").listFiles()!!.count { it.extension == "mp3" })
        // Each file is renamed into place once whole: no `.part` is left on the player.
        assertTrue(mount.walk().none { it.extension == "part" })
    }

    @Test
    fun aReEncodedSongsFileOfBeforeGoesOnceItsNewCopyLands() = runBlocking {
        assertTrue(app.switchSession(ServerConfig(baseUrl = TestMusicServer.url, username = "demo", password = "demo")))
        val api = app.currentApi!!
        val moon = api.search("Moon Pull", artistCount = 0, albumCount = 0, songCount = 5).tracks.first { it.title == "Moon Pull" }
        val before = "Music/The Sine Waves/Low Tide/03 Moon Pull.flac"
        // The older file of the song is written first, with the parent folders it needs.
        File(mount, before).apply { parentFile.mkdirs() }.writeText("the file of before")
        // The superseded path is keyed by the song's id and starts with a slash, taken from the
        // player's root.
        app.rockboxSender.enqueue(RockboxSendJob(listOf(moon), supersededPaths = mapOf(moon.id to "/$before")), api,
            RockboxDevice("RENLEVO_PLAYER", mount.path), RockboxSendSettings())
        // Waits for both at once: the old flac gone and the new mp3 present with content.
        withTimeout(60_000) { while (File(mount, before).exists() || File(mount, "Music/The Sine Waves/Low Tide/03 Moon Pull.mp3").length() == 0L) delay(100) }
    }
}
