/*
 * These tests run Library Doctor's panes against the test music server and a local HTTP server
 * that answers MusicBrainz, Cover Art Archive and LRCLIB requests. user.home and the doctor's data
 * directory point at fresh temp directories in every test. doctor() builds a LibraryDoctorState,
 * copies the server's files into a temp music folder and runs a check. Other tests build findings
 * from small FLAC files through AlbumIdComparator.buildReport and a stub LibraryRepository. The
 * doctor works on an IO coroutine scope, so tests click by label and then wait on the write gate's
 * sheet flow, the syncer's states, rendered text or the files themselves. Each test cancels its
 * scope, and stops the local server if it started one, in finally.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.TestMusicServer
import app.renlevo.android.api.enrich.MusicBrainzAliases
import app.renlevo.android.api.librarydoctor.LibraryDoctorClient
import app.renlevo.android.model.Album
import app.renlevo.android.model.ScanStatus
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.Track
import app.renlevo.android.model.librarydoctor.AlbumIdComparator
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.desktop.RenleVoDesktopTheme
import app.renlevo.desktop.librarydoctor.AudioTagWriter
import app.renlevo.desktop.librarydoctor.LibraryDoctorChecker
import app.renlevo.desktop.librarydoctor.LibraryDoctorPaths
import app.renlevo.desktop.librarydoctor.TagField
import app.renlevo.desktop.librarydoctor.TagWriteJournal
import app.renlevo.desktop.librarydoctor.LibraryDoctorController
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import app.renlevo.desktop.librarydoctor.LibraryRepository
import app.renlevo.desktop.librarydoctor.SettingsStore
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient

/** Library Doctor's panes as the window draws them: a finding's card, and the lyrics pane. */
class LibraryDoctorPanesTest {
    /** MusicBrainz, the Cover Art Archive and LRCLIB on this machine: Pink Static's cover, and Duty Cycle's lyrics. */
    private fun services(): HttpServer {
        // The bytes served as the cover image: an eight-byte header followed by 600 filler bytes.
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) + ByteArray(600) { 7 }
        // Port 0 lets the system pick a free port, which is read back from server.address below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // One handler serves every path and picks its reply from the request path.
        server.createContext("/") { exchange ->
            val query = java.net.URLDecoder.decode(exchange.requestURI.rawQuery.orEmpty(), "UTF-8")
            val (code, body) = when (exchange.requestURI.path) {
                "/ws/2/release-group" -> 200 to (if ("Pink Static" in query) """{"release-groups":[{"id":"rg-1"}]}""" else """{"release-groups":[]}""").toByteArray()
                "/release-group/rg-1/front" -> 200 to png
                "/ws/2/release" -> 200 to """{"releases":[{"id":"33333333-3333-3333-3333-333333333333","title":"First","date":"2001","track-count":2,"artist-credit":[{"name":"Band"}],"media":[{"format":"CD","track-count":2}]}]}""".toByteArray()
                // LRCLIB answers with the song it was asked for.
                "/api/get" -> if ("Duty Cycle" in query) {
                    // The query pairs become a map, so the artist, album and duration asked for
                    // are echoed back in the answer.
                    val asked = query.split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
                    200 to ("""{"id":1,"trackName":"Duty Cycle","artistName":"${asked["artist_name"]}","albumName":"${asked["album_name"]}",""" +
                        """"duration":${asked["duration"]},"plainLyrics":"On and off","syncedLyrics":"[00:00.50]On and off"}""").toByteArray()
                } else 404 to ByteArray(0)
                else -> 404 to ByteArray(0)
            }
            // A length of -1 tells HttpServer there is no body, which is what the 404 replies
            // send.
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            // Closing the response body through use completes the exchange.
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The three properties get the same base URL, since one handler serves every path.
        for (name in listOf("renlevo.musicBrainz", "renlevo.coverArtArchive", "renlevo.lrcLib")) System.setProperty(name, "http://127.0.0.1:${server.address.port}")
        return server
    }

    /** The doctor over the test music server, its music folder a copy of the server's files, and the library checked. */
    private fun doctor(scope: CoroutineScope): LibraryDoctorState = runBlocking {
        // A fresh home directory per test keeps files written under user.home apart from other
        // tests.
        System.setProperty("user.home", createTempDirectory("doctor-home").toString())
        val http = OkHttpClient()
        val config = ServerConfig(baseUrl = TestMusicServer.url, username = "demo", password = "demo")
        val server = SubsonicApi(config, http)
        val data = createTempDirectory("doctor-data")
        // stopCheck never asks the check to stop, and the server supplier always returns the same
        // SubsonicApi.
        val doctor = LibraryDoctorState(scope, http, MusicBrainzAliases(http), { server }, stopCheck = { false },
            apiDirectory = data.toFile(), settings = SettingsStore(data.resolve("settings.json")))
        doctor.setConfig(config)
        // Takes the first page of up to 200 rows. assertNotNull fails the test if the page cannot
        // be fetched.
        val paths = assertNotNull(LibraryDoctorClient(config.baseUrl, "demo", "demo", http, offline = { false }).fetchPage(0, 200)).rows.map { it.filePath }
        // Takes the longest shared prefix, then cuts back to its last slash so a shared partial
        // file name does not count. For example, "/m/Band/01 A.flac" and "/m/Band/02 B.flac" share
        // "/m/Band/0", which is cut back to "/m/Band/". reduce throws if no paths came back.
        val shared = paths.reduce { a, b -> a.commonPrefixWith(b) }.substringBeforeLast('/') + "/"
        val root = createTempDirectory("doctor-music")
        for (path in paths) {
            // Each file keeps its path below the shared folder, recreated under the temp root.
            val copy = root.resolve(path.removePrefix(shared))
            Files.createDirectories(copy.parent)
            // The server's file paths are read straight from this machine's file system.
            Files.copy(Paths.get(path), copy)
        }
        // The music folder is set before the check is refreshed, and the doctor is returned after
        // refresh.
        doctor.store.setRoot(root)
        doctor.check.refresh()
        doctor
    }

    // A state set on another thread reaches the scene a frame or more later, so the scene is drawn until the button shows.
    private fun ImageComposeScene.click(label: String) {
        // Polls up to 100 frames, sleeping 50 ms between them, for a clickable node whose text
        // equals the label. It stops at the first one found. If none appears, assertNotNull fails
        // with the label named.
        var node: androidx.compose.ui.semantics.SemanticsNode? = null
        for (frame in 0 until 100) {
            render()
            node = semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }.firstOrNull { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } && node.config.getOrNull(SemanticsActions.OnClick) != null
            }
            if (node != null) break
            Thread.sleep(50)
        }
        assertNotNull(node, "no \"$label\" button").config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test
    fun `a finding's card checks its files, and Find Cover Online opens the review of the cover found`() = runBlocking {
        val services = services()
        // SupervisorJob keeps one failed child from cancelling the rest; the work runs on the IO
        // dispatcher.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val doctor = doctor(scope)
        // The single missing-cover finding for the album that the local service has a release
        // group for.
        val finding = assertNotNull(doctor.check.state.value.report).findingsFor(LibraryDoctorCheck.MISSING_COVER).single { it.name == "Pink Static" }
        val scene = ImageComposeScene(1000, 600) {
            RenleVoDesktopTheme { LibraryDoctorScene.FindingCard(doctor, finding, false, true, { _, _ -> }, {}, {}, { null }) }
        }
        try {
            scene.click("Check Files")
            // Waits, for at most 30 s, until the syncer's state for this finding's id is Done.
            withTimeout(30_000) { doctor.syncer.states.first { it[finding.id] is LibraryDoctorChecker.CheckState.Done } }
            scene.click("Find Cover Online")
            // The write gate's sheet reaching Review is what signals that the cover search
            // finished.
            val review = withTimeout(30_000) { doctor.writeGate.sheet.first { it.phase == LibraryDoctorController.Phase.Review } }
            // The cover file beside the songs, and the picture embedded into each of them.
            assertTrue(review.rows.any { it.label == "cover.png" } && review.rows.size > 1, "${review.rows}")
        } finally {
            scene.close()
            scope.cancel()
            services.stop(0)
        }
    }

    @Test
    fun `the lyrics pane's Find Missing Lyrics reviews the lyrics LRCLIB has for a song without them`() = runBlocking {
        val services = services()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val doctor = doctor(scope)
        // Only the lyrics pane is drawn.
        val scene = ImageComposeScene(1000, 800) { RenleVoDesktopTheme { LibraryDoctorScene.LyricsColumn(doctor, true) { null } } }
        try {
            scene.click("Find Missing Lyrics\u2026")
            val review = withTimeout(60_000) { doctor.writeGate.sheet.first { it.phase == LibraryDoctorController.Phase.Review } }
            // One song is missing lyrics, and the local LRCLIB stub answers only for that title.
            assertEquals(listOf("Duty Cycle"), review.rows.map { it.label }, "${review.rows}")
        } finally {
            scene.close()
            scope.cancel()
            services.stop(0)
        }
    }

    /**
     * Checks the semantics tree for a node whose text equals the label; if none is found, waits 50
     * ms and renders again, for up to 30 s.
     */
    private fun ImageComposeScene.awaitText(label: String) = runBlocking {
        withTimeout(30_000) {
            while (semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
                    .none { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }) {
                delay(50)
                render()
            }
        }
    }

    @Test
    fun `the Fix All bar's Find Covers Online opens one review, and the review's Write writes the cover beside the songs`() = runBlocking {
        val services = services()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val doctor = doctor(scope)
        val findings = assertNotNull(doctor.check.state.value.report).findingsFor(LibraryDoctorCheck.MISSING_COVER)
        // The bar and the review sheet are separate scenes over the same doctor; the sheet
        // collects the write gate's sheet flow.
        val bar = ImageComposeScene(1000, 200) { RenleVoDesktopTheme { LibraryDoctorScene.FixAllBar(doctor, LibraryDoctorCheck.MISSING_COVER, findings, true) } }
        val sheet = ImageComposeScene(1000, 800) {
            RenleVoDesktopTheme { Column { RestoreScreen.ReviewSheetContent(doctor, doctor.writeGate.sheet.collectAsState(), this) } }
        }
        try {
            bar.click("Find Covers Online\u2026")
            val review = withTimeout(60_000) { doctor.writeGate.sheet.first { it.phase == LibraryDoctorController.Phase.Review } }
            // The folder of the first row that carries a cover. It must have no cover file before
            // the write.
            val folder = review.rows.first { it.cover != null }.file!!.parent
            assertTrue(Files.notExists(folder.resolve("cover.png")))
            // The sheet shows the review once its state is collected.
            sheet.awaitText("Write Tags (${review.countFixable})")
            sheet.click("Write Tags (${review.countFixable})")
            sheet.awaitText("Library Doctor fix finished")
            // Awaited in the folder: the write runs in the background.
            withTimeout(30_000) { while (Files.notExists(folder.resolve("cover.png"))) delay(50) }
            // The header, drawn once the write is in the journal, no longer says that nothing was changed.
            withTimeout(30_000) { while (LibraryDoctorSummary.lastWriteMillis() == null) delay(50) }
            // The header reads the check state's value once, when built, so it is built only after
            // the journal has the write.
            val header = ImageComposeScene(1000, 200) { RenleVoDesktopTheme { Header(doctor, doctor.check.state.value) } }
            try {
                withTimeout(30_000) {
                    // Polls for a text that ends with the notice, re-rendering every 50 ms for up
                    // to 30 s.
                    while (header.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }.none { node ->
                            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.endsWith("Files were written since: Check Again to see them as they are now.") } }) {
                        delay(50)
                        header.render()
                    }
                }
            } finally {
                header.close()
            }
        } finally {
            bar.close()
            sheet.close()
            scope.cancel()
            services.stop(0)
        }
    }

    @Test
    fun `the sidebar's Library Doctor opens the workspace, whose Options page goes back to it with Done`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val doctor = doctor(scope)
        // The workspace is opened through the same reference the sidebar uses, and the state is
        // checked open before anything is drawn.
        app.renlevo.desktop.OpenWorkspaceRef(doctor)()
        assertTrue(doctor.uiState.value.isOpen)
        val scene = ImageComposeScene(1000, 800) { RenleVoDesktopTheme { LibraryDoctorWorkspace(doctor, { _, _ -> }, {}, {}, { null }) } }
        try {
            scene.click("Options")
            // The Options page shows the music folder taken from the store's root.
            scene.awaitText("Music folder: " + doctor.store.rootState.value)
            scene.click("Done")
            // Done goes back, and the workspace's Covers text shows again.
            scene.awaitText("Covers")
        } finally {
            scene.close()
            scope.cancel()
        }
    }

    @Test
    fun `the notice's Choose Music Folder makes the folder picked the music folder`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val doctor = doctor(scope)
        // Notes the music folder, then clears it; the scene's folder picker returns this path.
        val music = Paths.get(assertNotNull(doctor.store.rootState.value))
        doctor.store.clearRoot()
        val scene = ImageComposeScene(1000, 800) { RenleVoDesktopTheme { LibraryDoctorWorkspace(doctor, { _, _ -> }, {}, {}, { music }) } }
        try {
            scene.click("Choose Music Folder")
            // Checked straight after the click, with no wait, so the root is set during the click.
            assertEquals(music.toString(), doctor.store.rootState.value)
        } finally {
            scene.close()
            scope.cancel()
        }
    }

    @Test
    fun `Fix All checks the files of each album of the check, and says so when none has a fix ready`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val doctor = doctor(scope)
        val findings = assertNotNull(doctor.check.state.value.report).findingsFor(LibraryDoctorCheck.MISSING_COVER)
        val bar = ImageComposeScene(1000, 200) { RenleVoDesktopTheme { LibraryDoctorScene.FixAllBar(doctor, LibraryDoctorCheck.MISSING_COVER, findings, true) } }
        try {
            // Fix All first checks each finding's files; every missing-cover card should end in
            // Done.
            bar.click("Fix All\u2026")
            // A missing cover has no fix in the files themselves: Find Cover Online looks for one.
            bar.awaitText("No album of this check has a fix ready. Each card says why.")
            assertTrue(findings.all { doctor.syncer.stateOf(it) is LibraryDoctorChecker.CheckState.Done })
        } finally {
            bar.close()
            scope.cancel()
        }
    }

    @Test
    fun `a finding's Skip takes it out of the findings until Undo Skip`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val doctor = doctor(scope)
        val scene = ImageComposeScene(1000, 800) {
            RenleVoDesktopTheme {
                val api by doctor.check.state.collectAsState()
                // FindingsColumn is drawn from the check state collected from the doctor.
                FindingsColumn(doctor, api, LibraryDoctorCheck.MISSING_COVER, null, true, { _, _ -> }, {}, {}, { null })
            }
        }
        try {
            scene.click("Skip")
            // After Skip, the test waits for the skipped album's name and artist line to be drawn.
            scene.awaitText("Pink Static \u00b7 Noise Collective")
            // While skipped, the finding is gone from the check's findings.
            assertTrue(doctor.check.state.value.findingsForCheck(LibraryDoctorCheck.MISSING_COVER).isEmpty())
            scene.click("Undo Skip")
            assertEquals(listOf("Pink Static"), doctor.check.state.value.findingsForCheck(LibraryDoctorCheck.MISSING_COVER).map { it.name })
        } finally {
            scene.close()
            scope.cancel()
        }
    }

    /** A tiny FLAC: STREAMINFO, Vorbis comments and a few bytes of frame data. */
    private fun writeFlac(file: Path, comments: Map<String, String>) {
        Files.createDirectories(file.parent)
        // STREAMINFO is 2 + 2 + 6 + 8 + 16 = 34 bytes, matching both the allocation and the length
        // in its block header.
        val streamInfo = ByteBuffer.allocate(34).putShort(4096).putShort(4096).put(ByteArray(6))
            .put(byteArrayOf(0x0A, 0xC4.toByte(), 0x42, 0xF0.toByte(), 0, 0, 0x10, 0)).put(ByteArray(16) { it.toByte() }).array()
        val entries = comments.map { (k, v) -> "$k=$v".toByteArray() }
        // The Vorbis comment block is 12 bytes (vendor length, the four vendor bytes, entry count)
        // plus 4 + size for each entry. One "TITLE=One" entry of 9 bytes makes 12 + 13 = 25.
        val vc = ByteBuffer.allocate(12 + entries.sumOf { 4 + it.size }).order(ByteOrder.LITTLE_ENDIAN)
        // Vorbis comment lengths and counts are little-endian, as the format requires; the buffer
        // is set to that order before anything is written.
        vc.putInt(4).put("test".toByteArray()).putInt(entries.size)
        entries.forEach { vc.putInt(it.size).put(it) }
        fun header(last: Boolean, type: Int, len: Int) =
            byteArrayOf(((if (last) 0x80 else 0) or type).toByte(), (len shr 16).toByte(), (len shr 8).toByte(), len.toByte())
        // The file is the fLaC marker, the STREAMINFO block (type 0), the Vorbis comment block
        // (type 4) marked last, and then a few frame bytes.
        Files.write(file, "fLaC".toByteArray() + header(false, 0, 34) + streamInfo + header(true, 4, vc.capacity()) + vc.array() +
            byteArrayOf(0xFF.toByte(), 0xF8.toByte(), 0x69, 0x18, 0, 0, 0xBF.toByte()) + ByteArray(64) { (it * 7).toByte() })
    }

    @Test
    fun `a duplicate's card shows each copy, and Keep This Copy reviews moving the other copy's files to the Trash`() = runBlocking {
        System.setProperty("user.home", createTempDirectory("doctor-home").toString())
        val root = createTempDirectory("doctor-music")
        // Two copies of a two-song album in two folders. Track ids run t01, t02, t11 and t12, and
        // all share album id a1.
        val tracks = listOf("Band/First", "Band/First (2)").flatMapIndexed { copy, folder ->
            listOf("One" to 1, "Two" to 2).map { (title, number) ->
                val path = "$folder/0$number $title.flac"
                writeFlac(root.resolve(path), mapOf("TITLE" to title, "ALBUM" to "First", "ARTIST" to "Band", "ALBUMARTIST" to "Band", "TRACKNUMBER" to "$number"))
                Track("t$copy$number", title, album = "First", artist = "Band", albumId = "a1", trackNumber = number, path = path)
            }
        }
        // The report is built straight from the album and the tracks; the duplicate-imports check
        // yields one finding.
        val finding = AlbumIdComparator.buildReport(listOf(Album("a1", "First", artist = "Band")), tracks, 0L)
            .findingsFor(LibraryDoctorCheck.DUPLICATE_IMPORTS).single()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val http = OkHttpClient()
        val data = createTempDirectory("doctor-data")
        // The server supplier returns null, and the base URL below points at a local port with
        // nothing behind it; the stub repository stands in for the server.
        val doctor = LibraryDoctorState(scope, http, MusicBrainzAliases(http), { null }, stopCheck = { false },
            apiDirectory = data.toFile(), settings = SettingsStore(data.resolve("settings.json")))
        doctor.setConfig(ServerConfig(baseUrl = "http://127.0.0.1:9", username = "demo", password = "demo"))
        doctor.store.setRoot(root)
        // The server's side: the album's songs, as the checker asks for them.
        val server = object : LibraryRepository {
            override suspend fun isScanning() = false
            override suspend fun scanStatus(): ScanStatus? = null
            // Songs are looked up by album id, which is the query the stub receives.
            override suspend fun findTracks(query: String) = tracks.filter { it.albumId == query }
            override suspend fun resolveNames(ids: List<String>) = emptyMap<String, String>()
        }
        // The finding's files are checked before the card is drawn.
        doctor.syncer.checkFinding(finding, server)
        val scene = ImageComposeScene(1000, 800) {
            RenleVoDesktopTheme { LibraryDoctorScene.FindingCard(doctor, finding, false, true, { _, _ -> }, {}, {}, { null }) }
        }
        val sheet = ImageComposeScene(1000, 800) {
            RenleVoDesktopTheme { Column { RestoreScreen.ReviewSheetContent(doctor, doctor.writeGate.sheet.collectAsState(), this) } }
        }
        try {
            scene.click("Keep This Copy\u2026")
            // Read straight after the click, with no wait: the review is already in Review.
            val review = doctor.writeGate.sheet.value
            assertEquals(LibraryDoctorController.Phase.Review, review.phase)
            // Nothing moved yet: the review names the other copy's files, each to the Trash.
            val kept = review.rows.first().trash!!.keptFiles.first().parent
            assertEquals(2, review.rows.size)
            // Every row moves a file from the other copy's folder to the Trash, and each file
            // still exists.
            assertTrue(review.rows.all { it.trash != null && it.file!!.parent != kept && Files.exists(it.file!!) }, "${review.rows}")
            // The review asks first, in the Trash's words.
            sheet.awaitText("Move to Trash (2)")
        } finally {
            scene.close()
            sheet.close()
            scope.cancel()
        }
    }

    @Test
    fun `a split album's card, once its files are checked, finds the release on MusicBrainz and Use This Release reviews its tags`() = runBlocking {
        val services = services()
        System.setProperty("user.home", createTempDirectory("doctor-home").toString())
        val root = createTempDirectory("doctor-music")
        // One album that the server keeps under two ids, as its two songs' MusicBrainz album ids differ.
        val ids = listOf("11111111-1111-1111-1111-111111111111", "22222222-2222-2222-2222-222222222222")
        // Each song carries a different MusicBrainz album id in its tags, and on the server it
        // sits under its own album id, a0 or a1.
        val tracks = listOf("One", "Two").mapIndexed { i, title ->
            val path = "Band/First/0${i + 1} $title.flac"
            writeFlac(root.resolve(path), mapOf("TITLE" to title, "ALBUM" to "First", "ARTIST" to "Band", "ALBUMARTIST" to "Band", "TRACKNUMBER" to "${i + 1}", "MUSICBRAINZ_ALBUMID" to ids[i]))
            Track("t$i", title, album = "First", artist = "Band", albumId = "a$i", trackNumber = i + 1, path = path)
        }
        // One album per server id, each with its song's MusicBrainz id.
        val albums = tracks.mapIndexed { i, track -> Album(track.albumId!!, "First", artist = "Band", musicBrainzId = ids[i]) }
        val finding = AlbumIdComparator.buildReport(albums, tracks, 0L).findingsFor(LibraryDoctorCheck.SPLIT_ALBUMS).single()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val http = OkHttpClient()
        val data = createTempDirectory("doctor-data")
        val doctor = LibraryDoctorState(scope, http, MusicBrainzAliases(http), { null }, stopCheck = { false },
            apiDirectory = data.toFile(), settings = SettingsStore(data.resolve("settings.json")))
        doctor.setConfig(ServerConfig(baseUrl = "http://127.0.0.1:9", username = "demo", password = "demo"))
        doctor.store.setRoot(root)
        val server = object : LibraryRepository {
            override suspend fun isScanning() = false
            override suspend fun scanStatus(): ScanStatus? = null
            override suspend fun findTracks(query: String) = tracks.filter { it.albumId == query }
            override suspend fun resolveNames(ids: List<String>) = emptyMap<String, String>()
        }
        doctor.syncer.checkFinding(finding, server)
        val scene = ImageComposeScene(1000, 800) {
            RenleVoDesktopTheme { LibraryDoctorScene.FindingCard(doctor, finding, false, true, { _, _ -> }, {}, {}, { null }) }
        }
        try {
            // The second button appears only after the MusicBrainz search; click polls frames
            // until it does.
            scene.click("Find on MusicBrainz\u2026")
            scene.click("Use This Release\u2026")
            // A timeout gives null instead of failing, so the assertion below can print the card's
            // texts.
            val review = withTimeoutOrNull(30_000) { doctor.writeGate.sheet.first { it.phase == LibraryDoctorController.Phase.Review } }
            // Renders once more so the texts in the failure message are current.
            scene.render()
            // Else the card says why there is no fix.
            assertNotNull(review, scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.joinToString { it.text })
            assertEquals(setOf("One", "Two"), review.rows.map { it.label }.toSet())
        } finally {
            scene.close()
            scope.cancel()
            services.stop(0)
        }
    }

    @Test
    fun `Write History lists a write, and its Restore asks first, then puts the old tags back`() = runBlocking {
        System.setProperty("user.home", createTempDirectory("doctor-home").toString())
        val root = createTempDirectory("doctor-music")
        val song = root.resolve("Band/First/01 One.flac")
        writeFlac(song, mapOf("TITLE" to "One", "ALBUM" to "First", "ARTIST" to "Band"))
        // A write the program journaled: the album renamed.
        Files.createDirectories(LibraryDoctorPaths.journal())
        // Writes ALBUM as "Second" and journals the change under fix-1, so there is an older value
        // to restore.
        AudioTagWriter.updateTags(song, mapOf(TagField.ALBUM to "Second"), emptySet(), "fix-1", TagWriteJournal(LibraryDoctorPaths.journal()))
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val data = createTempDirectory("doctor-data")
        val http = OkHttpClient()
        val doctor = LibraryDoctorState(scope, http, MusicBrainzAliases(http), { null }, stopCheck = { false },
            apiDirectory = data.toFile(), settings = SettingsStore(data.resolve("settings.json")))
        doctor.setConfig(ServerConfig(baseUrl = "http://127.0.0.1:9", username = "demo", password = "demo"))
        doctor.store.setRoot(root)
        // The restore sheet's close callback does nothing.
        val scene = ImageComposeScene(1000, 800) { RenleVoDesktopTheme { LibraryDoctorRestoreSheet(doctor) {} } }
        try {
            // The journal loads in the background; its card then offers Restore….
            withTimeout(30_000) {
                while (scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
                        .none { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Restore\u2026" } }) {
                    delay(50)
                    scene.render()
                }
            }
            scene.click("Restore\u2026")
            // Restore… only asks: the tag still reads "Second" after that click.
            assertEquals("Second", AudioTagWriter.readTags(song)[TagField.ALBUM])
            // The confirming button carries the number of files to restore: one.
            scene.click("Restore (1)")
            // Awaited in the file: the restore writes it in the background.
            withTimeout(30_000) { while (AudioTagWriter.readTags(song)[TagField.ALBUM] != "First") delay(50) }
        } finally {
            scene.close()
            scope.cancel()
        }
    }
}
