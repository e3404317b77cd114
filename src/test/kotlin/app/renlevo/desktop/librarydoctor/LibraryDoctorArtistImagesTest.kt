/*
 * Runs the Library Doctor's artist-image path from start to finish. It uses a local HTTP server
 * that answers artist searches and serves one JPEG, and a music folder built from empty copies of
 * the test server's song paths. The search server is started and its address set as a system
 * property before LibraryDoctorState is built. sync then fills the worker's result with one
 * proposal per artist, downloadBytes fetches a preview, and syncItems writes the chosen picture.
 * The finally block cancels the scope, stops the server and clears the property, so no address is
 * left behind for later tests.
 */
package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.TestMusicServer
import app.renlevo.android.api.enrich.MusicBrainzAliases
import app.renlevo.android.api.librarydoctor.ArtistLookupResult
import app.renlevo.android.api.librarydoctor.LibraryDoctorClient
import app.renlevo.android.model.ServerConfig
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient

/** Artist images as the Library Doctor window runs them: found by the artist search, previewed, written as artist.jpg. */
class LibraryDoctorArtistImagesTest {
    @Test
    fun `each artist without an image gets a proposal, and Use This writes its picture into the artist's folder`() = runBlocking<Unit> {
        // The journal and the settings go to a home of this test's own.
        System.setProperty("user.home", createTempDirectory("doctor-home").toString())
        // A real 600×600 JPEG, so the preview download and the written artist.jpg can both be
        // compared byte for byte with what the server sent.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        // Port 0 lets the system pick a free port; base is then read back from the bound address.
        val search = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${search.address.port}"
        search.createContext("/") { exchange ->
            val query = exchange.requestURI.query.orEmpty()
            val body = when (exchange.requestURI.path) {
                // Every artist is known, except the compilation's.
                "/search/artist" -> if ("Various" in query) """{"data":[],"total":0}""".toByteArray() else {
                    // The q parameter is decoded and echoed back as the found artist's name. Each
                    // searched artist therefore gets a match with id 7, whose two pictures both
                    // point at /p.jpg on this server.
                    val name = java.net.URLDecoder.decode(query.substringAfter("q=").substringBefore('&'), "UTF-8")
                    """{"data":[{"id":7,"name":"$name","nb_fan":12,"link":"$base/artist/7","picture_xl":"$base/p.jpg","picture_medium":"$base/p.jpg"}],"total":1}""".toByteArray()
                }
                "/p.jpg" -> jpeg
                else -> ByteArray(0)
            }
            // An empty body means an unknown path. It is sent as 404 with length -1, which tells
            // HttpServer there is no body; anything else is sent as 200 with its exact length.
            exchange.sendResponseHeaders(if (body.isEmpty()) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        search.start()
        System.setProperty("renlevo.deezerApi", base)
        // The doctor runs on this scope, and the SupervisorJob keeps one failed child from
        // cancelling the others; the scope is cancelled in finally.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        try {
            val http = OkHttpClient()
            val config = ServerConfig(baseUrl = TestMusicServer.url, username = "demo", password = "demo")
            val server = SubsonicApi(config, http)
            val data = createTempDirectory("doctor-data")
            val doctor = LibraryDoctorState(scope, http, MusicBrainzAliases(http), { server }, stopCheck = { false },
                apiDirectory = data.toFile(), settings = SettingsStore(data.resolve("settings.json")))
            doctor.setConfig(config)
            // A music folder of this test's own: the server's songs, under the server's music folder (the
            // folder all their paths share), as empty files.
            val root = createTempDirectory("doctor-music")
            val songs = assertNotNull(LibraryDoctorClient(config.baseUrl, "demo", "demo", http, offline = { false }).fetchPage(0, 200)).rows
            val paths = songs.map { it.filePath }
            // The shared folder is the common prefix of all paths, cut back to its last slash. For
            // example, music/Abba/x.flac and music/Acdc/y.flac share music/A, which is cut to
            // music/. reduce needs at least one row from fetchPage.
            val shared = paths.reduce { a, b -> a.commonPrefixWith(b) }.substringBeforeLast('/') + "/"
            for (path in paths) {
                val copy = root.resolve(path.removePrefix(shared)).normalize()
                // Normalizing before the startsWith check keeps a path with .. segments from
                // landing outside root. The second test rejects a path that is just the shared
                // folder and would resolve to root itself.
                check(copy.startsWith(root) && copy != root) { "$path lies outside the test's folder" }
                Files.createDirectories(copy.parent)
                Files.createFile(copy)
            }
            // one.folder is later resolved against this root, so it has to be the folder built
            // above.
            doctor.store.setRoot(root)

            doctor.sync()
            // If sync left no result, the worker's error value becomes the assertion message.
            val result = assertNotNull(doctor.worker.result.value, "${doctor.worker.error.value}")
            val found = result.items.filter { it.proposal is ArtistLookupResult.Found }
            assertTrue(found.isNotEmpty(), "${result.items}")
            val one = found.first()
            // The preview is fetched through the doctor's own downloader and must equal the served
            // JPEG.
            assertContentEquals(jpeg, doctor.downloadBytes(assertNotNull((one.proposal as ArtistLookupResult.Found).artist.pictureMedium)))

            // Skip leaves an artist out of Write All; Use This writes one.
            doctor.worker.ignoreTrack(found.last().artistId)
            // Ignoring the last found artist takes it out of the pending entries.
            assertFalse(found.last() in doctor.worker.pendingEntries)
            doctor.syncItems(listOf(one))
            assertEquals(null, doctor.worker.error.value)
            // After syncItems, skippedIds holds exactly the written artist's id.
            assertEquals(setOf(one.artistId), doctor.worker.skippedIds.value)
            assertContentEquals(jpeg, Files.readAllBytes(root.resolve(one.folder).resolve("artist.jpg")))
        } finally {
            // Teardown runs even when an assertion fails, so the server and the property never
            // outlive this test.
            scope.cancel()
            search.stop(0)
            System.clearProperty("renlevo.deezerApi")
        }
    }
}
