/*
 * Two integration tests against the demo server. The first serves both the MusicBrainz recording
 * lookup and ListenBrainz feedback from one local HTTP server, which fails feedback with 503 while
 * away is true. It checks that a love waits in listenbrainz-loves.json until retryPending sends
 * it. The second downloads a song and runs the downloads backfill so its artist's cover is saved
 * at each prefetch size. It then checks that syncDownloads restores a changed title and marks as
 * missing a record whose id the server lacks.
 */
package app.renlevo.desktop

import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.data.AppDirectories
import app.renlevo.desktop.data.DownloadRecord
import app.renlevo.desktop.data.EnrichmentAccounts
import app.renlevo.desktop.data.FileStore
import app.renlevo.desktop.player.heldForTheRun
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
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
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** A favorite song's ListenBrainz love, kept waiting while ListenBrainz is away and sent on the retry; the artists' covers of the downloads kept on disk, and their details synced with the server. */
class ListenBrainzLovesTest {
    private val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"

    @Test
    fun aLoveThatCantBeSentWaitsInItsFileAndIsSentOnTheRetry() = runBlocking {
        // Starts true, so the first love fails and has to wait in the file.
        val away = AtomicBoolean(true)
        val loved = CopyOnWriteArrayList<String>()
        val services = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Serves both services from one handler. A recording search always answers the same single
        // recording, and feedback answers 503 while away. Once back, a body with a score of 1 has
        // its recording_mbid recorded as loved. Any other path gets a 404.
        services.createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            val (code, answer) = when (ex.requestURI.path) {
                "/ws/2/recording" -> 200 to """{"recordings":[{"id":"rec-undertow"}]}"""
                "/1/feedback/recording-feedback" -> if (away.get()) 503 to "{}"
                    else 200 to """{"status":"ok"}""".also { if ("\"score\":1" in body) loved += Regex("\"recording_mbid\":\"([^\"]+)\"").find(body)!!.groupValues[1] }
                else -> 404 to "{}"
            }
            val bytes = answer.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        services.start()
        val root = "http://127.0.0.1:${services.address.port}"
        // Sends the MusicBrainz lookup here. ListenBrainz is reached through the
        // listenBrainzInstance set below.
        System.setProperty("renlevo.musicBrainz", root)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = AppController(scope).also(heldForTheRun::add)
        val was = app.settingsStore.state.value
        try {
            assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
            app.enrichmentAccounts.value = EnrichmentAccounts(listenBrainzUsername = "alice", listenBrainzToken = "t", listenBrainzInstance = root)
            app.settingsStore.update { it.copy(syncFavoritesWithLastFm = false, syncFavoritesWithListenBrainz = true) }
            val undertow = app.songs.value.first { it.title == "Undertow" }
            // Unstars the song first when needed, so the next toggle is surely a star and so a
            // love.
            if (app.isTrackFavorite(undertow)) app.toggleTrackFavorite(undertow).join()
            app.toggleTrackFavorite(undertow).join()
            val file = AppDirectories.dataDir().resolve("listenbrainz-loves.json")
            // Waits up to 10 seconds for the failed love to be written to the file under the data
            // directory.
            withTimeout(10_000) { while ("Undertow" !in FileStore.readText(file).orEmpty()) delay(50) }
            // No love has reached the server, since feedback still answers 503.
            assertTrue(loved.isEmpty())

            away.set(false)
            app.listenBrainzLoves.retryPending()
            // Compared as a set, since the account's catch-up may send the same recording again.
            assertEquals(setOf("rec-undertow"), loved.toSet()) // the catch-up of the account linked may send it too
            // A love that was sent is taken out of the file.
            assertTrue("Undertow" !in FileStore.readText(file).orEmpty())
            // Unstars the song, leaving the library as the test found it.
            app.toggleTrackFavorite(undertow).join()
        } finally {
            app.enrichmentAccounts.value = EnrichmentAccounts()
            app.settingsStore.update { was }
            scope.cancel()
            services.stop(0)
            System.clearProperty("renlevo.musicBrainz")
        }
    }

    @Test
    fun aDownloadedSongsArtistCoverIsKeptOnDiskAndItsDetailsFollowTheServer() = runBlocking {
        val app = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        val song = app.songs.value.first { it.title == "Duty Cycle" }
        // The artist's id comes from the album artist, or from the song's artist when there is
        // none.
        val cover = app.api!!.getArtistWithAlbums((song.albumArtistId ?: song.artistId)!!).first.coverArtId!!
        val sizes = CoverCache.prefetchSizes(false)
        // Deletes the cover at each size, so the check after the backfill shows that the backfill
        // wrote it.
        sizes.forEach { Files.deleteIfExists(CoverCache.coverPath(cover, it)) }
        assertTrue(app.downloads.download(song))
        try {
            // getOrThrow makes a failed backfill fail the test with its own error.
            DownloadsBackfillStep(app)(this).getOrThrow()
            sizes.forEach { assertTrue(CoverCache.hasDiskCover(cover, it), "no artist cover at $it px") }
            // The library sync brings a download's details back to the server's.
            app.downloads.updateTrack(song.copy(title = "Old Title"))
            assertTrue(app.syncDownloads(app.api!!))
            assertEquals("Duty Cycle", app.downloads.recordFor(song.id)?.title)
            // A download whose song the server no longer has (getSong answers 70) is marked missing.
            val index = AppDirectories.dataDir().resolve("downloads/index.json")
            val gone = "00000000-0000-4000-8000-000000000000"
            // Adds a copy of the record under an id the server lacks, writes the index and reloads
            // it, so the downloads store holds that record.
            val records = app.downloads.serverRecords + app.downloads.recordFor(song.id)!!.copy(trackId = gone, title = "Gone Song")
            FileStore.writeText(index, Json.encodeToString(ListSerializer(DownloadRecord.serializer()), records))
            app.downloads.loadRecords()
            app.syncDownloads(app.api!!)
            // The record the server no longer has gets a missingOnServerSince time.
            assertTrue(app.downloads.recordFor(gone)?.missingOnServerSince != null)
        } finally {
            // Deletes both the real download and the made-up record, so neither is left for later
            // runs.
            app.downloads.deleteDownload(song.id)
            app.downloads.deleteDownload("00000000-0000-4000-8000-000000000000")
        }
    }
}
