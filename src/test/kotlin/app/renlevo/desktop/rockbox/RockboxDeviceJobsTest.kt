/*
 * Runs Rockbox player jobs against the test music server, each on a temporary folder marked with
 * .rockbox. The jobs are syncing an album and a playlist, refusing a sync when there is no free
 * space, asking before an auto-sync for a player tied to another server, submitting scrobbles
 * once, reviewing and writing ratings, removing emptied folders, installing the theme and building
 * eject commands. The tests share one SubsonicApi client. They delete their folder, and any scope
 * or server playlist they made, in finally blocks.
 */
package app.renlevo.desktop.rockbox

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.TestMusicServer
import androidx.compose.runtime.mutableStateOf
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.AppController
import app.renlevo.desktop.RockboxAskResponder
import app.renlevo.desktop.player.heldForTheRun
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import app.renlevo.desktop.scenes.sendSettings
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient

class RockboxDeviceJobsTest {
    private val api = SubsonicApi(ServerConfig(baseUrl = TestMusicServer.url, username = "demo", password = "demo"), OkHttpClient())

    /**
     * Makes a fresh folder with a .rockbox directory so that detect accepts it; the caller must
     * delete mountDir.
     */
    private fun player(): RockboxDevice {
        val mount = Files.createTempDirectory("RENLEVO_PLAYER").toFile()
        File(mount, ".rockbox").mkdirs()
        return RockboxDevice.detect(mount)!!
    }

    /**
     * Picks the exact title from up to five search hits; first throws, failing the test, if none
     * matches.
     */
    private suspend fun song(title: String) = api.search(title, artistCount = 0, albumCount = 0, songCount = 5).tracks.first { it.title == title }

    @Test
    fun syncingAnAlbumAndAPlaylistLandsTheFilesAndAnM3u8OnThePlayer() = runBlocking {
        val device = player()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val song = song("Late Set")
        // The playlist is created on the server and deleted in finally, so a failed assertion does
        // not leave it behind.
        val playlistId = api.createPlaylist("Rockbox Trip", listOf(song.id))!!
        try {
            val sender = RockboxSender(scope)
            val selection = RockboxSyncSelection(albumIDs = setOf(song.albumId!!), playlistIDs = setOf(playlistId))
            val settings = RockboxSendSettings()
            // The preview is built before the sync; its add count, which must be over one, is the
            // number the sender has to report as sent.
            val preview = RockboxSyncer.buildSyncPlan(selection, api, device, settings) {}
            assertTrue(preview.summary.addCount > 1)
            RockboxSyncManager(sender, scope).sync(device, api, preview, selection, TestMusicServer.url, "demo", settings) {}
            // Sending runs in the scope, so the test waits up to a minute for the sender's state
            // to say it has finished.
            val sent = withTimeout(60_000) { sender.state.first { it?.finished == true } }!!
            assertEquals(preview.summary.addCount, sent.sent, sent.issues.toString())

            val entry = File(device.playlistsDir, "Rockbox Trip.m3u8").readLines().last()
            // The playlist's last line is an absolute player path; dropping its leading slash
            // resolves it under the mount, where the file must be non-empty.
            assertTrue(entry.endsWith("Late Set.mp3") && File(device.mountDir, entry.drop(1)).length() > 0, entry)
            assertEquals(TestMusicServer.url, SyncConfigStore.load(SyncConfigStore.configFile(device))!!.serverURL)
            // What the manifest holds and the player has is not sent again.
            val again = RockboxSyncer.buildSyncPlan(selection, api, device, settings) {}.summary
            // Expected: zero adds, and every earlier add now counted as a skip.
            assertEquals(0 to preview.summary.addCount, again.addCount to again.skipCount)
        } finally {
            api.deletePlaylist(playlistId)
            scope.cancel()
            device.mountDir.deleteRecursively()
        }
    }

    @Test
    fun aSyncThatAddsSongsToAPlayerWithNoFreeSpaceIsRefused() = runBlocking {
        // /proc has no free space to give.
        val full = RockboxDevice("FULL", "/proc")
        // The preview claims one song to add, so the sync must reach its space check and throw an
        // IOException saying there is no free space.
        val preview = RockboxSyncPreview(RockboxSyncSummary(1, 0, 0, 0, 0), RockboxSyncPlan(), emptyMap(), emptyList(), false, true)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val error = assertFailsWith<java.io.IOException> {
            RockboxSyncManager(RockboxSender(scope), scope).sync(full, api, preview, RockboxSyncSelection(), null, null, sendSettings("mp3", 192)) {}
        }
        scope.cancel()
        assertTrue("no free space" in error.message.orEmpty())
    }

    @Test
    fun aPlayerFilledFromAnotherServerAsksBeforeItsAutoSyncAndKeepsTheAnswer() = runBlocking {
        val device = player()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        try {
            val config = SyncConfigStore.configFile(device)
            // The saved config ties this player to another server, so an auto-sync from the test
            // server stops in an Ask state naming that host.
            SyncConfigStore.save(RockboxSyncConfig(entireLibrary = true, serverURL = "http://elsewhere.invalid:4533", serverUsername = "demo"), config)
            val manager = RockboxSyncManager(RockboxSender(scope), scope)
            val request = RockboxSyncManager.SyncRequest(
                api, true, false, RockboxSendSettings(), TestMusicServer.url, "demo", null, File(device.mountDir, "plays.json"), {}, emptyList(),
            )
            manager.runSync(device, request)
            assertEquals(SyncState.Ask(device, "elsewhere.invalid"), manager.state.value)

            // Not this player, answered as the window's question answers it.
            val app = AppController(scope).also(heldForTheRun::add)
            // The responder runs in this runBlocking scope. The declined answer ends the sync as
            // Done with the foreign-declined skip message and saves autoSyncApproved as false.
            RockboxAskResponder(manager, device, false, app, mutableStateOf(RockboxSyncActivity(RockboxSyncActivity.SyncPhase.READING_LIBRARY)))(this)
            assertEquals(AutoSyncPolicy.SkipReason.FOREIGN_DECLINED.message, (manager.state.value as SyncState.Done).report.skipMessage)
            assertEquals(false, SyncConfigStore.load(config)!!.autoSyncApproved)
        } finally {
            scope.cancel()
            device.mountDir.deleteRecursively()
        }
    }

    @Test
    fun aPlayInTheDeviceLogReachesTheServerOnce() = runBlocking {
        val device = player()
        try {
            val before = song("Clock Divider")
            // The play is dated ten minutes ago in Unix seconds. The log lists the song twice,
            // once marked L and once S, yet only one submission and a play count one higher are
            // expected.
            val played = System.currentTimeMillis() / 1000 - 600
            File(device.mountDir, ".scrobbler.log").writeText(
                "#AUDIOSCROBBLER/1.1\n#TZ/UNKNOWN\nSquare Circle\tPulse Width\tClock Divider\t2\t30\tL\t$played\t\n" +
                    "Square Circle\tPulse Width\tClock Divider\t2\t30\tS\t$played\t\n",
            )
            val sync = RockboxScrobbleSync(File(device.mountDir, "scrobbles.json"))
            sync.syncScrobbles(device, api)
            assertEquals(1, sync.state.value!!.submitted, sync.state.value!!.summary)
            assertEquals((before.playCount ?: 0) + 1, song("Clock Divider").playCount)

            // A second run with the same record file submits nothing and reports the play as
            // already synced.
            sync.syncScrobbles(device, api)
            assertEquals(0, sync.state.value!!.submitted)
            assertTrue("already synced" in sync.state.value!!.summary)
        } finally {
            device.mountDir.deleteRecursively()
        }
    }

    @Test
    fun aRatingInTheChangelogIsReviewedAndWrittenToTheServer() = runBlocking {
        val device = player()
        val id = song("Late Set").id
        try {
            // The first line matches a server song and its rating of 6 is expected as 3 stars; the
            // second names a song the server lacks and must land in the unmatched list.
            File(device.rockboxDir, "database_changelog.txt").writeText(
                "filename=\"/Music/Café Ørsted/Blue Triangle/02 Late Set.mp3\" title=\"Late Set\" artist=\"Café Ørsted\" album=\"Blue Triangle\" rating=\"6\"\n" +
                    "filename=\"/Music/Nobody/None/01 Missing.mp3\" title=\"No Such Song\" artist=\"Nobody\" rating=\"10\"\n",
            )
            val ratings = RockboxRatingSyncController()
            ratings.syncRatings(device, api)
            val review = ratings.result.value!!
            assertEquals(listOf(3), review.items.map { it.candidate.deviceStars })
            assertEquals(listOf("No Such Song"), ratings.unmatched.value.map { it.title })

            // DEVICE_WINS makes the player's stars the value written. The finally block resets the
            // rating to 0.
            val plan = RatingSyncText.applyMode(review, RockboxRatingSync.ConflictPolicy.DEVICE_WINS).toWritePlan()
            ratings.applyRatings(plan, api) { songId, stars -> api.setRating(songId, stars) }
            assertEquals(1, ratings.progress.value!!.written)
            assertEquals(3, api.loadTrack(id).userRating)
        } finally {
            api.setRating(id, 0)
            device.mountDir.deleteRecursively()
        }
    }

    @Test
    fun aMovedAlbumsOldFolderGoesOnlyWhenNoSongIsLeftInIt() {
        val device = player()
        try {
            val emptied = File(device.musicDir, "Band/Old").apply { mkdirs(); File(this, "cover.jpg").writeText("art") }
            val stillFull = File(device.musicDir, "Band/Live").apply { mkdirs(); File(this, "01 Intro.ape").writeText("audio") }
            // Only the folder with no song left goes; cover art alone does not keep a folder, and
            // an .ape file does.
            RockboxSyncer.removeUnwantedFolders(setOf(emptied, stillFull))
            assertFalse(emptied.exists())
            assertTrue(File(stillFull, "01 Intro.ape").isFile)
        } finally {
            device.mountDir.deleteRecursively()
        }
    }

    @Test
    fun theBundledThemeIsCopiedOntoThePlayer() {
        val device = player()
        try {
            assertTrue(RockboxThemeInstaller.installTheme(device) { _, _ -> })
            assertTrue("wps: /.rockbox/wps/RenleVo.wps" in File(device.rockboxDir, "themes/RenleVo.cfg").readText())
            assertTrue(File(device.rockboxDir, "wps/RenleVo.wps").isFile)
        } finally {
            device.mountDir.deleteRecursively()
        }
    }

    @Test
    fun ejectUnmountsWithGioOrTheWindowsShell() {
        // On Linux the command is gio mount -u with the path. On Windows it ends with the shell's
        // Eject verb on the drive without its backslash, and a bare backslash yields no command.
        assertEquals(listOf("gio", "mount", "-u", "/media/u/PLAYER"), Ejector.buildEjectCommand("/media/u/PLAYER", windows = false))
        assertTrue(Ejector.buildEjectCommand("E:\\", windows = true).last().endsWith("ParseName('E:').InvokeVerb('Eject')"))
        assertEquals(emptyList(), Ejector.buildEjectCommand("\\", windows = true))
    }
}
