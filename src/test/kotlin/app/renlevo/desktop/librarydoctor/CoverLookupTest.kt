/*
 * Starts one local HttpServer that answers for both MusicBrainz and the Cover Art Archive, and
 * points the renlevo.musicBrainz and renlevo.coverArtArchive system properties at it. The first
 * case calls CoverFinder directly. It checks the order of request paths and the found cover's type
 * and address, plus a miss for an unknown name. The second runs the Library Doctor flow on local
 * copies of the test server's Pink Static files. A check finds the missing cover, the fix opens a
 * review, and Write embeds the served bytes. The summary text changes until a recheck, and
 * restoring from the journal takes the artwork out again.
 */
package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.TestMusicServer
import app.renlevo.android.api.enrich.MusicBrainzAliases
import app.renlevo.android.api.librarydoctor.LibraryDoctorClient
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.librarydoctor.CoverFinder
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.android.model.librarydoctor.LibraryDoctorDetail
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.desktop.scenes.LibraryDoctorActions
import app.renlevo.desktop.scenes.LibraryDoctorSummary
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jaudiotagger.audio.AudioFileIO
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** The cover lookup by album name asks MusicBrainz, then the Cover Art Archive, at the set address. */
class CoverLookupTest {
    /**
     * The bytes served at the fake front-cover address, 608 in all. The second case compares each
     * file's embedded artwork with them byte for byte.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) + ByteArray(600) { 7 }

    /** MusicBrainz and the Cover Art Archive on this machine: one release group, "Pink Static", with a front cover. */
    private fun coverServices(asked: MutableList<String> = mutableListOf()): HttpServer {
        // Port 0 lets the system pick a free port, which is read back from server.address to build
        // the base address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val uri = exchange.requestURI
            // Each request path is recorded in order, and the first case compares that list with
            // the exact lookup sequence.
            asked += uri.path
            val (code, body) = when {
                // The search matches only when the decoded query contains Pink Static. Any other
                // name gets an empty release-groups list, so the lookup finds nothing.
                uri.path == "/ws/2/release-group" ->
                    if ("Pink Static" in URLDecoder.decode(uri.rawQuery, "UTF-8")) 200 to """{"release-groups":[{"id":"rg-1"}]}""".toByteArray()
                    else 200 to """{"release-groups":[]}""".toByteArray()
                // Only the plain front exists here; front-1200 and every other path fall through
                // to 404.
                uri.path == "/release-group/rg-1/front" -> 200 to png
                else -> 404 to ByteArray(0)
            }
            // With HttpServer a length of -1 means no response body, which suits the empty 404.
            // Otherwise the exact length is sent.
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        // The properties are set after start so that the port is known, and they stay set until a
        // case clears them.
        System.setProperty("renlevo.musicBrainz", base)
        System.setProperty("renlevo.coverArtArchive", base)
        return server
    }

    @Test
    fun findsTheFrontCoverOfTheReleaseGroupThatTheSearchNames() {
        val asked = mutableListOf<String>()
        val server = coverServices(asked)
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            val finding = LibraryDoctorFinding(
                LibraryDoctorCheck.MISSING_COVER, listOf("a1"), "Pink Static", "Noise Collective",
                detail = LibraryDoctorDetail.MissingCover(2, 0, false),
            )
            val fetch = LibraryHttpFetcher.httpFetcher(OkHttpClient())
            val result = runBlocking { CoverFinder.findCover(emptyList(), finding, fetch) {} }
            val found = assertIs<CoverFinder.FindResult.Found>(result)
            assertEquals("image/png", found.cover.mimeType)
            assertEquals("$base/release-group/rg-1/front", found.cover.sourceUrl)
            // front-1200 is asked first and missing, so the plain front answers.
            assertEquals(listOf("/ws/2/release-group", "/release-group/rg-1/front-1200", "/release-group/rg-1/front"), asked)

            // Changing only the name makes the search come back empty, and findCover reports
            // NotFound.
            val none = runBlocking { CoverFinder.findCover(emptyList(), finding.copy(name = "Unknown"), fetch) {} }
            assertTrue(none is CoverFinder.FindResult.NotFound)
        } finally {
            System.clearProperty("renlevo.musicBrainz")
            System.clearProperty("renlevo.coverArtArchive")
            server.stop(0)
        }
    }

    @Test
    fun `Find Covers Online embeds the cover found into the album's files, and Restore takes it out again`() = runBlocking<Unit> {
        // The journal goes to a home of this test's own.
        System.setProperty("user.home", createTempDirectory("doctor-home").toString())
        val services = coverServices()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        try {
            val http = OkHttpClient()
            val config = ServerConfig(baseUrl = TestMusicServer.url, username = "demo", password = "demo")
            // stopCheck always answers false. The data folder and the settings file each go under
            // a temp directory of their own.
            val doctor = LibraryDoctorState(scope, http, MusicBrainzAliases(http), { SubsonicApi(config, http) }, stopCheck = { false },
                apiDirectory = createTempDirectory("doctor-data").toFile(), settings = SettingsStore(createTempDirectory("doctor-settings").resolve("s.json")))
            doctor.setConfig(config)
            // A music folder of this test's own: the album without a cover, downloaded from the server
            // under the path its server folder gives it.
            val root = createTempDirectory("doctor-music")
            // Page 0 with up to 200 rows is read as the test server's library. assertNotNull fails
            // the case if the client returns null.
            val songs = assertNotNull(LibraryDoctorClient(config.baseUrl, "demo", "demo", http, offline = { false }).fetchPage(0, 200)).rows
            // The longest common prefix of all file paths, cut back to its last slash, is taken as
            // the server's music root, and stripping it gives each song a relative path. For
            // example, /music/a/x.mp3 and /music/b/y.mp3 share /music/ and map to a/x.mp3 and
            // b/y.mp3.
            val shared = songs.map { it.filePath }.reduce { a, b -> a.commonPrefixWith(b) }.substringBeforeLast('/') + "/"
            val copies = songs.filter { "Pink Static" in it.filePath }.map { song ->
                val copy = root.resolve(song.filePath.removePrefix(shared)).normalize()
                // normalize resolves any .. segments before this check, so a path that climbs out
                // of root fails here before anything is written.
                check(copy.startsWith(root)) { "${song.filePath} lies outside the test's folder" }
                Files.createDirectories(copy.parent)
                // Each file is fetched through the server's download endpoint, with the demo
                // credentials in the query string.
                val request = Request.Builder().url("${config.baseUrl}/rest/download?id=${song.songId}&u=demo&p=demo&v=1.16.1&c=test").build()
                http.newCall(request).execute().use { Files.write(copy, it.body.bytes()) }
                copy
            }
            // Fails with the song list as its message if fewer than two Pink Static files were
            // copied.
            assertTrue(copies.size >= 2, "$songs")
            // The root is set before refresh so that the check reads the downloaded copies.
            doctor.store.setRoot(root)
            doctor.check.refresh()
            val findings = assertNotNull(doctor.check.state.value.report).findingsFor(LibraryDoctorCheck.MISSING_COVER)
            assertEquals(listOf("Pink Static"), findings.map { it.name })

            // A card's Find Cover Online (this one finding) opens the review with the cover found.
            assertEquals(null, LibraryDoctorActions.fixCovers(doctor, findings, LibraryDoctorCheck.MISSING_COVER))
            assertEquals(LibraryDoctorController.Phase.Review, doctor.writeGate.sheet.value.phase)
            assertTrue(doctor.writeGate.sheet.value.rows.any { it.cover != null }, "${doctor.writeGate.sheet.value.rows}")
            // applyAction needs a source; assertNotNull fails the case if createSource gives none.
            val source = assertNotNull(doctor.createSource())
            // The sheet's Write runs in the holder's scope, past the review pane that started it.
            doctor.applyAction(source)
            // The write runs asynchronously, so the sheet flow is awaited for up to 30 seconds for
            // Finished before the files are read.
            withTimeout(30_000) { doctor.writeGate.sheet.first { it.phase == LibraryDoctorController.Phase.Finished } }
            assertEquals(0, doctor.writeGate.sheet.value.summary?.failed, "${doctor.writeGate.sheet.value}")
            // Each copy's first artwork must equal the served bytes exactly.
            for (copy in copies) assertContentEquals(png, AudioFileIO.read(copy.toFile()).tag.firstArtwork.binaryData)
            // The header no longer says that nothing was changed, until the library is checked again.
            val report = assertNotNull(doctor.check.state.value.report)
            // The report comes from the check made before the write, and lastWriteMillis gives the
            // time of that write, so the summary says files were written since.
            assertTrue("Files were written since" in LibraryDoctorSummary.summarize(report, writtenAtMillis = LibraryDoctorSummary.lastWriteMillis()))
            doctor.check.refresh()
            val again = assertNotNull(doctor.check.state.value.report)
            // After the recheck the report is newer than the write, so the summary goes back to
            // reading only.
            assertTrue("Reading only" in LibraryDoctorSummary.summarize(again, writtenAtMillis = LibraryDoctorSummary.lastWriteMillis()))

            // The journal of this test's write: with XDG_DATA_HOME set, other tests' journals share the folder.
            val journal = TagWriteJournal.listJournals(LibraryDoctorPaths.journal()).single { it.filePaths.all { path -> path.startsWith(root.toString()) } }
            // Restores the journal's entries under root, recording through a journal at the same
            // place. Afterwards each copy has no artwork, and a tag of null also passes.
            TagWriteRestorer.restore(journal.entries, root.toString(), root, TagWriteJournal(LibraryDoctorPaths.journal()))
            for (copy in copies) assertEquals(null, AudioFileIO.read(copy.toFile()).tag?.firstArtwork)
        } finally {
            scope.cancel()
            services.stop(0)
            System.clearProperty("renlevo.musicBrainz")
            System.clearProperty("renlevo.coverArtArchive")
        }
    }
}
