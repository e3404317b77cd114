/*
 * Exercises DesktopDownloads and LibrarySyncController against the test music server, each test
 * writing into a fresh temporary folder. The download tests cover a song kept in index.json across
 * a new instance and then deleted, and an unreadable index being left untouched. They also cover a
 * batch with one failing song recorded in the history, and queued songs dropped by cancelAll. The
 * sync test mirrors the library, then answers from the offline store with no server at all.
 */
package app.renlevo.desktop.data

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.TestMusicServer
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.StreamParams
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.jupiter.api.io.TempDir

/** Downloads a song of the music server of this machine into the downloads folder and its index. */
class DesktopDownloadsTest {
    /**
     * JUnit gives each test its own empty folder.
     */
    @TempDir
    lateinit var dir: Path
    private val http = OkHttpClient()

    @Test
    fun aSongIsDownloadedKeptInTheIndexAcrossARestartAndDeleted() = runBlocking<Unit> {
        val api = SubsonicApi(ServerConfig(baseUrl = TestMusicServer.url, username = "demo", password = "demo"), http)
        val song = api.search("Undertow", artistCount = 0, albumCount = 0, songCount = 5).tracks.first { it.title == "Undertow" }
        // Each call builds a new instance over the same folder, so a second one acts as the app
        // starting again; the "k1" server key prefixes the file names.
        fun downloads() = DesktopDownloads(http, dir, serverKeyProvider = { "k1" }, downloadUrlFor = { api.getDownloadUrl(it.id, StreamParams(null, null)) })

        // downloadTracks returns how many songs were downloaded, here the single one.
        assertEquals(1, downloads().downloadTracks(listOf(song)))

        // The new instance knows the file only through the index it loads from disk.
        val again = downloads().also { it.loadRecords() }
        val file = assertNotNull(again.localFile(song.id))
        assertTrue(Files.size(file) > 1000)
        assertEquals(Files.size(file), again.recordFor(song.id)?.sizeBytes)
        assertTrue(file.fileName.toString().startsWith("k1-"))

        // Deleting removes both the index record and the file.
        again.deleteDownload(song.id)
        assertNull(again.recordFor(song.id))
        assertFalse(Files.exists(file))
    }

    @Test
    fun anIndexThatCannotBeReadIsReportedAndNotWrittenOver() = runBlocking<Unit> {
        val api = SubsonicApi(ServerConfig(baseUrl = TestMusicServer.url, username = "demo", password = "demo"), http)
        val song = api.search("Undertow", artistCount = 0, albumCount = 0, songCount = 5).tracks.first { it.title == "Undertow" }
        // An index cut short, as a write broken off leaves it.
        val cut = "[{\"trackId\":\"kept\",\"title\":\"Kept\""
        Files.writeString(dir.resolve("index.json"), cut)
        val downloads = DesktopDownloads(http, dir, downloadUrlFor = { api.getDownloadUrl(it.id, StreamParams(null, null)) })
        downloads.loadRecords()
        assertNotNull(downloads.loadError.value)

        // While the index cannot be read, nothing is downloaded, the cut file stays byte for byte
        // as it was, and no progress remains.
        assertEquals(0, downloads.downloadTracks(listOf(song)))
        assertEquals(cut, Files.readString(dir.resolve("index.json")))
        assertNull(downloads.progress.value)
    }

    @Test
    fun aBatchWhoseSongFailsEndsFailedInTheHistoryWithThatSongToRetry() = runBlocking<Unit> {
        val api = SubsonicApi(ServerConfig(baseUrl = TestMusicServer.url, username = "demo", password = "demo"), http)
        val song = api.search("Undertow", artistCount = 0, albumCount = 0, songCount = 5).tracks.first { it.title == "Undertow" }
        val missing = song.copy(id = "no-such-song", title = "Missing")
        // The missing song's URL points at a path the server does not have, so only that song
        // fails.
        val downloads = DesktopDownloads(http, dir, downloadUrlFor = {
            if (it.id == song.id) api.getDownloadUrl(it.id, StreamParams(null, null)) else TestMusicServer.url + "/no-such-file"
        })

        assertEquals(1, downloads.downloadTracks(listOf(song, missing)))

        val entry = downloads.eventLog.entries.value.single()
        assertEquals(DownloadHistory.Outcome.FAILED, entry.outcome)
        // The status reads "Failed · 1/2 done, 1 failed".
        assertEquals("Failed · 1/2 done, 1 failed", entry.describeStatus)
        // Excluding the ids already downloaded leaves only the failed song to retry.
        assertEquals(listOf(missing), entry.retryTracksExcluding(downloads.records.value.map { it.trackId }.toSet()))
        assertNull(downloads.progress.value)
    }

    @Test
    fun songsWaitingWhenAllIsCancelledStayOutWhenANewBatchStarts() = runBlocking<Unit> {
        val api = SubsonicApi(ServerConfig(baseUrl = TestMusicServer.url, username = "demo", password = "demo"), http)
        suspend fun song(title: String) = api.search(title, artistCount = 0, albumCount = 0, songCount = 5).tracks.first { it.title == title }
        val downloads = DesktopDownloads(http, dir, downloadUrlFor = { api.getDownloadUrl(it.id, StreamParams(null, null)) })
        // Paused, the batch queues its songs without downloading them.
        downloads.pause()
        val cancelled = async(Dispatchers.IO) { downloads.downloadTracks(listOf(song("Slack Water"), song("Moon Pull"))) }
        // Waits until both songs of the first batch are queued, so cancelAll finds them waiting.
        withTimeout(10_000) { while (downloads.queuedTitles.value.size < 2) delay(20) }
        val undertow = song("Undertow")
        downloads.cancelAll()

        // The new batch downloads only its own song; the cancelled songs do not come back into it.
        assertEquals(1, downloads.downloadTracks(listOf(undertow)))
        assertEquals(0, cancelled.await())
        assertEquals(listOf(undertow.id), downloads.records.value.map { it.trackId })
    }

    @Test
    fun theLibrarySyncMirrorsTheLibraryWhichAnswersWithoutTheServer() = runBlocking<Unit> {
        val api = SubsonicApi(ServerConfig(baseUrl = TestMusicServer.url, username = "demo", password = "demo"), http)
        // Held in a var so the provider lambda can be made to return null later.
        var server: SubsonicApi? = api
        val sync = LibrarySyncController(this, { server }, { true }, { id, px -> api.getCoverArtUrl(id, px) },
            directory = { dir.toFile() }, prefsFileProvider = { dir.resolve("sync.properties").toFile() })
        // Wi-Fi-only is switched off before syncing is enabled.
        sync.setWifiOnly(false)
        sync.setEnabled(true)
        // Waits up to 60 s for the first state that is not syncing and has either failed or a
        // completed snapshot.
        val done = withTimeout(60_000) { sync.state.first { !it.isSyncing && (it.failed || it.snapshot?.isCompleted == true) } }
        assertEquals(false, done.failed)
        assertEquals(6, done.snapshot?.albumCount)
        assertTrue(sync.isEnabled())
        val offline = assertNotNull(sync.offlineStore())
        // With no server, the album list and its tracks must come from the synced mirror.
        server = null
        val album = offline.loadAlbums(0, 50, emptyList()).single { it.name == "Tide Tables" }
        assertEquals(true, offline.api.getAlbumWithTracks(album.id)?.tracks?.isNotEmpty())
    }
}
