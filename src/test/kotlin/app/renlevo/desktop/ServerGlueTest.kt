/*
 * Covers the controller's links to the server and its helpers, mostly against the music server
 * signed in as demo/demo. Text size steps, lyrics, covers and saved servers each get a test. So do
 * the offline block, sign-out, refused passwords, name corrections, flags, custom tags, stats and
 * the backdrop's fade. Offline mode is the global Blocking switch, which each test turns on and
 * always turns off again in a finally block. Local HTTP servers answer for Last.fm where a test
 * needs its replies, and free ports that are released at once give addresses that refuse
 * connections. Settings a test changes, such as the text size, artwork caching or the whole
 * settings state, are put back in a finally block. Every instance has its own supervisor scope,
 * which stop cancels after each test.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.heldForTheRun
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.api.Blocking
import app.renlevo.android.api.LyricsRepository
import app.renlevo.android.api.PlaylistAdapters
import app.renlevo.android.model.PlaylistFlags
import app.renlevo.android.api.stats.StatsQuery
import app.renlevo.android.model.CoverLayerStack
import app.renlevo.android.model.SessionHolder
import app.renlevo.desktop.data.ArtistNameCorrections
import app.renlevo.desktop.data.ListeningStats
import app.renlevo.desktop.data.ConnectionState
import app.renlevo.desktop.data.ErrorCategory
import app.renlevo.desktop.data.RecordedPlay
import app.renlevo.desktop.scenes.TimeRange
import app.renlevo.desktop.tui.ListeningReport
import kotlinx.coroutines.withContext
import app.renlevo.android.model.WishlistSession
import app.renlevo.android.model.WishlistStore
import app.renlevo.desktop.data.SavedServer
import app.renlevo.desktop.system.SmtcArtworkCache
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/** The text size steps, a client certificate imported from Settings, fetched lyrics kept on a download, covers from the disk cache, the window's, the terminal client's and the media session's covers (none fetched in Offline Mode), switching saved servers (an unreachable one's message), a refused password asked again, the blocker's Retry, Refresh Lyrics, artist name corrections, custom tags, the stats' queries and the backdrop's cross-fade. */
class ServerGlueTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val app = AppController(scope).also(heldForTheRun::add)
    private val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"

    @AfterTest
    fun stop() = scope.cancel()

    /**
     * Returns null when the step offers no action at all. Otherwise it polls 50 times, 20 ms
     * apart, for a change of size and returns the new size, or the old one if none came.
     */
    private suspend fun textSizeAfter(step: (ResizeActions) -> (() -> Unit)?): Int? {
        val before = app.settingsStore.state.value.textSizePercent
        val action = step(resizeActions(app)) ?: return null
        action()
        repeat(50) { if (app.settingsStore.state.value.textSizePercent != before) return app.settingsStore.state.value.textSizePercent; delay(20) }
        return before
    }

    @Test
    fun biggerSmallerAndActualSizeStepTheTextSizeOnTheLadder() = runBlocking {
        val was = app.settingsStore.state.value.textSizePercent
        try {
            // Starting from 100 fixes the ladder the steps walk: 85, 100, 115, 130, 150.
            app.settingsStore.update { it.copy(textSizePercent = 100) }
            // At 100 there is no Actual Size action, so null.
            assertNull(textSizeAfter { it.actualSize })
            assertEquals(115, textSizeAfter { it.bigger })
            assertEquals(130, textSizeAfter { it.bigger })
            assertEquals(150, textSizeAfter { it.bigger })
            // At 150 there is no Bigger action, so null.
            assertNull(textSizeAfter { it.bigger })
            assertEquals(100, textSizeAfter { it.actualSize })
            assertEquals(85, textSizeAfter { it.smaller })
            // At 85 there is no Smaller action, so null.
            assertNull(textSizeAfter { it.smaller })
        } finally {
            // The size found at the start is put back.
            app.settingsStore.update { it.copy(textSizePercent = was) }
        }
    }

    @Test
    fun aClientCertificateIsImportedWithItsPasswordAndRefusedWithAWrongOne() = runBlocking<Unit> {
        // keytool has to create the keystore itself, so the empty temporary file is deleted and
        // only its path is kept.
        val p12 = File.createTempFile("renlevo-client", ".p12").also { it.delete() }
        // The keytool of the running JDK, found under java.home.
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        // A 2048-bit RSA key pair in a PKCS12 store with store password secret1, valid for 2 days.
        val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "client", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=renlevo",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", p12.path, "-storepass", "secret1").redirectErrorStream(true).start().waitFor()
        // keytool exits 0 only when the keystore was written.
        assertEquals(0, made)
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))

        // The wrong password stores no certificate on the session's config.
        importCertificateAction(app, p12.path, "wrong").invoke(this)
        assertNull(app.serverConfigState.value?.clientCertificate)

        importCertificateAction(app, p12.path, "secret1").invoke(this)
        assertNotNull(app.serverConfigState.value?.clientCertificate)
        // The password is kept next to the certificate.
        assertEquals("secret1", app.serverConfigState.value?.clientCertificatePassword)
        // The server's API, now presenting the certificate, still answers.
        app.api!!.ping()
        p12.delete()
    }

    @Test
    fun fetchedLyricsAreKeptOnTheDownloadAndShowWithoutTheServer() = runBlocking {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        val song = app.songs.value.first { it.title == "Slack Water" }
        // The song must be downloaded before its fetched lyrics can be kept with it.
        assertTrue(app.downloads.download(song))
        try {
            // Fetched while connected, so the lines come from the server.
            val lines = app.fetchLyrics(song).lines.map { it.text }
            assertTrue("Between the tides" in lines)
            // After the disconnect, the same lines can only come from the download.
            app.disconnect()
            assertEquals(lines, app.fetchLyrics(song).lines.map { it.text })
        } finally {
            app.downloads.deleteDownload(song.id)
        }
        // Outside the try: with no download and no server, lyrics come back empty.
        assertTrue(app.fetchLyrics(song).lines.isEmpty())
    }

    @Test
    fun aCoverOnDiskLoadsWithoutTheServerAtTheSizeThatIsThere() = runBlocking<Unit> {
        // A unique name per run, so no cover is on disk for it yet.
        val base = "server-glue-${System.nanoTime()}"
        // A 300 x 300 PNG encoded in memory.
        val png = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(300, 300, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // Nothing is on disk yet, so the loader finds nothing.
        assertNull(CachedCoverLoader(base, 400)(this))
        ArtworkCache.writeDiskCover(base, 300, png)
        // The cover cache's own load takes it from disk too, with no address for it.
        assertNotNull(ArtworkCache.getOrLoadCover(base, 300) { _, _ -> null })
        // Asked for 400, the loader takes the 300 that is on disk and reports that size.
        val (size, bitmap) = assertNotNull(CachedCoverLoader(base, 400)(this))
        assertEquals(300, size)
        assertTrue(bitmap.width > 0)
        // A cover's save or copy (loadArtwork) takes the disk's bytes at that size, with no server signed in.
        assertNull(app.loadArtwork(base, 400))
        assertEquals(png.toList(), app.loadArtwork(base, 300)?.toList())
    }

    @Test
    fun aCoversBytesComeFromTheServerThroughTheCoverCacheAndStayOnceItIsGone() = runBlocking<Unit> {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        val cover = assertNotNull(app.api!!.search("Tide Tables").albums.single().coverArtId)
        // The first load goes through the signed-in server.
        val bytes = assertNotNull(app.loadArtwork(cover, 300))
        app.disconnect()
        // After the disconnect the same bytes come from the cache.
        assertEquals(bytes.toList(), app.loadArtwork(cover, 300)?.toList())
    }

    @Test
    fun theWindowsCoversComeThroughTheirSlotAndNoneIsFetchedInOfflineMode() = runBlocking<Unit> {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        val cover = assertNotNull(app.api!!.search("Pulse Width").albums.single().coverArtId)
        // An album grid's Slot (ServerCover): loaded once, then drawn from memory.
        assertNotNull(app.coverImages.loadImageSuspend(cover))
        assertNotNull(app.coverImages.loadImage(cover))
        // The drag ghost's cover at a size not kept yet (odd here, even after): none in Offline Mode, then the server's.
        val size = 101 + 2 * (System.nanoTime() % 200).toInt()
        try {
            Blocking.setBlocked(true)
            // While blocked, an uncached size yields null.
            assertNull(ArtworkLoader.load(cover, size))
        } finally {
            Blocking.setBlocked(false)
        }
        // size + 1 is another size not kept, so this cover really comes from the server.
        assertNotNull(ArtworkLoader.load(cover, size + 1))
    }

    @Test
    fun withCacheArtworkOffNoCoverIsWrittenToDiskEvenBeforeTheWindowsCoversAreBuilt() = runBlocking<Unit> {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        val cover = assertNotNull(app.api!!.search("Blue Triangle").albums.single().coverArtId)
        // Any file left at size 123 is removed, so the check below sees only this load's effect.
        java.nio.file.Files.deleteIfExists(CoverCache.coverPath(cover, 123))
        // Artwork caching is switched off for this load only.
        app.settingsStore.update { it.copy(library = it.library.copy(cacheArtwork = false)) }
        try {
            // As at the start, where a cover can load before `coverImages` is first built.
            assertNotNull(ArtworkCache.getOrLoadCover(cover, 123, app::labelFor))
            // The cover loaded, yet no file was written for it.
            assertFalse(CoverCache.hasDiskCover(cover, 123))
        } finally {
            // Caching is switched back on.
            app.settingsStore.update { it.copy(library = it.library.copy(cacheArtwork = true)) }
        }
    }

    @Test
    fun theTerminalClientsAndTheMediaSessionsCoversAreNotFetchedInOfflineMode() = runBlocking<Unit> {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        val cover = assertNotNull(app.api!!.search("Low Tide").albums.single().coverArtId)
        // The terminal client's covers (TuiController's ArtworkCache over artworkRepo), and the system media controls' (MediaSessionBridge's).
        val request = okhttp3.Request.Builder().url(assertNotNull(app.coverUrlFor(cover, 96))).build()
        // The media controls' cache works in a temporary folder of its own.
        val media = SmtcArtworkCache(java.nio.file.Files.createTempDirectory("smtc"))
        try {
            Blocking.setBlocked(true)
            // While blocked, the call throws with this exact message and no request goes out.
            assertEquals("Offline Mode is on, so nothing was requested.", runCatching { app.artworkRepo.newCall(request).execute().close() }.exceptionOrNull()?.message)
            // While blocked, the media cache yields no file.
            assertNull(media.fileFor(app.coverArtUrl(cover, 700)))
        } finally {
            Blocking.setBlocked(false)
        }
        // Once unblocked, the same request succeeds and the media cache yields a file.
        app.artworkRepo.newCall(request).execute().use { assertTrue(it.isSuccessful) }
        assertNotNull(media.fileFor(app.coverArtUrl(cover, 700)))
    }

    @Test
    fun signingOutDropsThePooledConnectionsAndTheWorkIssuedBefore() = runBlocking<Unit> {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        // The ping leaves a connection in the pool, checked below.
        app.api!!.ping()
        // A token issued while signed in, which sign-out must void.
        val token = app.sessionManager.issueToken()
        assertTrue(app.okHttpClient.connectionPool.connectionCount() > 0)
        app.disconnect()
        // The pool empties within 5 seconds after the disconnect.
        withTimeout(5_000) { while (app.okHttpClient.connectionPool.connectionCount() > 0) delay(20) }
        assertTrue(!app.sessionManager.isValid(token))
    }

    @Test
    fun aCompilationsSongShowsItsOwnAlbumsCoverFromLastFmWhileTheSettingIsOn() = runBlocking<Unit> {
        // A local server answering every /2.0/ request with a track whose album has one large
        // image.
        val lastFm = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        lastFm.createContext("/2.0/") { ex ->
            val body = """{"track":{"name":"x","album":{"image":[{"#text":"http://127.0.0.1/own.png","size":"large"}]}}}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        lastFm.start()
        // The Last.fm client is pointed at the local server; both properties are cleared in the
        // finally block.
        System.setProperty("renlevo.lastFm", "http://127.0.0.1:${lastFm.address.port}/2.0/")
        System.setProperty("renlevo.lastFmApiKey", "K")
        // The whole settings state is saved and put back afterwards.
        val was = app.settingsStore.state.value
        try {
            assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
            val song = app.songs.value.first { it.album == "Tide Tables" }
            app.settingsStore.update { it.copy(compilationSongCover = true) }
            // The cover is fetched first; coverUrl then gives the song's own album image while the
            // setting is on.
            app.lyricsApi().fetchCover(song)
            assertEquals("http://127.0.0.1/own.png", app.lyricsApi().coverUrl(song, app.settingsStore.state.value.compilationSongCover))
        } finally {
            app.settingsStore.update { was }
            lastFm.stop(0)
            listOf("renlevo.lastFm", "renlevo.lastFmApiKey").forEach(System::clearProperty)
        }
    }

    @Test
    fun switchingBetweenTwoSavedServersResetsTheQueueAndPanelsAndOpensTheSnoozeAndWishlistSessionsOfEach() = runBlocking<Unit> {
        // start is called first, as the app would do at launch.
        app.start()
        val here = ServerConfig(baseUrl = server, username = "demo", password = "demo")
        val other = here.copy(baseUrl = server.replace("127.0.0.1", "localhost"))
        // here, then other, then back to here, so switching is checked in both directions.
        for (config in listOf(here, other, here)) {
            // The queue, shuffle and panels are set away from their reset values before each
            // switch, so the reset is visible.
            app.settingsStore.update { it.copy(queue = listOf("1"), shuffleEnabled = true, showQueue = false) }
            app.switchToSavedServer(SavedServer(config.baseUrl, config))
            // Waits up to 20 seconds for the new config and for connecting to finish.
            withTimeout(20_000) { app.serverConfigState.first { it == config }; app.connectingFlow.first { !it } }
            // resetState, and through it ResetState.kt: the queue emptied, shuffle off, the panels shown.
            withTimeout(5_000) { app.settingsStore.state.first { it.queue.isEmpty() && !it.shuffleEnabled && it.showQueue } }
            // The artist list refills for the new server.
            withTimeout(5_000) { app.artists.first { it.isNotEmpty() } }
            // Snooze and wishlist sessions follow the server just switched to.
            withTimeout(5_000) { SessionHolder.state.first { it?.matches(config.baseUrl, "demo") == true } }
            val key = WishlistStore.buildKey(config.baseUrl, "demo")
            withTimeout(5_000) { WishlistSession.state.first { it?.key == key } }
        }
    }

    @Test
    fun anArtistsCorrectedNameShowsAcrossTheLibraryUntilItIsUndone() = runBlocking<Unit> {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        // Waits up to 10 seconds for the library to list Square Circle.
        val artist = withTimeout(10_000) { app.artists.first { list -> list.any { it.name == "Square Circle" } } }.first { it.name == "Square Circle" }
        // The correction is kept under the old name, and nameFor maps it to the new one.
        ArtistNameCorrection(app, LibraryRoute.ArtistD(artist.copy(name = "Circle Square")))()
        assertEquals("Circle Square", ArtistNameCorrections().nameFor("Square Circle"))
        val songs = app.api!!.search("Edge Trigger").tracks
        // prepareTracks gives the song the corrected artist name.
        assertEquals("Circle Square", app.prepareTracks(songs).single().artist)
        assertEquals("Circle Square", app.artistNameCorrections.applyToArtists(app.artists.value).single { it.id == artist.id }.name)
        // Undoing by the original name brings the old name back.
        NameCorrectionRemover(app, "Square Circle").runSuspend(this)
        assertEquals("Square Circle", app.prepareTracks(songs).single().artist)
    }

    @Test
    fun setFlagTaskFlagsASongsLyricsInTheOwnersFlagPlaylistAndClearsIt() = runBlocking<Unit> {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        // The search must find exactly one Undertow.
        val song = app.api!!.searchTracks("Undertow").single()
        val playlists = PlaylistAdapters.adapt(app.api!!)
        try {
            // Flagging puts the song in the one flag playlist of owner demo.
            SetFlagTask(app, "demo", song.id, true).runSuspend()
            val flagged = PlaylistFlags.filterFlagged(playlists.getPlaylists(), "demo").single()
            assertEquals(listOf(song.id), playlists.getTrack(flagged.id).tracks.map { it.id })
            SetFlagTask(app, "demo", song.id, false).runSuspend()
            // Clearing the flag empties that playlist.
            assertEquals(emptyList(), playlists.getTrack(flagged.id).tracks)
        } finally {
            // Every flag playlist of demo is deleted, whatever the test left.
            PlaylistFlags.filterFlagged(playlists.getPlaylists(), "demo").forEach { app.api!!.deletePlaylist(it.id) }
        }
    }

    @Test
    fun anAlbumsCustomTagsComeFromItsFiles() = runBlocking<Unit> {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        val album = app.api!!.search("Tide Tables").albums.single()
        // The album's files carry a compilation tag whose one value is "1".
        assertEquals(listOf("1"), CustomTagsFetcher(app).fetchTracks(album.id)!!.single { it.name == "compilation" }.values)
    }

    @Test
    fun theStatsOfARangeAreKeptUntilTheyAreLoadedAgain() = runBlocking<Unit> {
        // One play now, inside the WEEK range.
        val play = RecordedPlay(System.currentTimeMillis(), "Undertow", "The Sine Waves")
        app.recentPlays.value = listOf(play)
        val query = StatsQuery<TimeRange, ListeningStats>({ ListeningReport.buildStats(app, it) }, TimeRange.WEEK)
        // The first run of this action loads the stats: 1 play.
        StatsRefreshAction(false, query, TimeRange.WEEK)(this)
        assertEquals(1, query.result.value?.totalPlays)
        app.recentPlays.value = listOf(play, play)
        // Run again with a second play recorded, it keeps the result it has, so still 1.
        StatsRefreshAction(false, query, TimeRange.WEEK)(this)
        assertEquals(1, query.result.value?.totalPlays)
        // The refresh action loads again and counts both plays.
        RefreshStatsAction(query)(this)
        assertEquals(2, query.result.value?.totalPlays)
    }

    @Test
    fun sameNamedAlbumsOfTwoArtistsRankApartInTheStats() {
        // Three plays of an album named Greatest Hits, two by Queen and one by ABBA.
        app.recentPlays.value = listOf("Queen", "Queen", "ABBA").map { RecordedPlay(System.currentTimeMillis(), "Intro", it, "Greatest Hits") }
        // The albums rank apart by artist: Queen's with 2 plays ahead of ABBA's with 1.
        assertEquals(listOf("Queen" to 2, "ABBA" to 1), ListeningReport.buildStats(app, TimeRange.WEEK).topAlbums.map { it.subtitle to it.plays })
    }

    @Test
    fun theBackdropFadesTheNextCoverInOverThePreviousOne() = runBlocking<Unit> {
        // A frame clock that ticks every 16 ms, so the fade animation can run outside a window.
        val frames = object : androidx.compose.runtime.MonotonicFrameClock {
            override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R { delay(16); return onFrame(System.nanoTime()) }
        }
        withContext(frames) {
            val switcher = PageSwitcher(CoverLayerStack("a", "cover a"))
            // A non-instant update adds a second page to fade in over the first.
            switcher.transition(this, switcher.model.updateCover("b", "cover b", instant = false))
            assertEquals(listOf("cover a", "cover b"), switcher.pages.map { it.value })
            // The new page starts fully transparent.
            assertEquals(0f, switcher.fadeAnimations.getValue(switcher.pages.last().id).value)
            // The old page is dropped once the fade is done, within 5 seconds.
            withTimeout(5_000) { while (switcher.pages.size > 1) delay(20) }
            assertEquals(listOf("cover b"), switcher.pages.map { it.value })
        }
    }

    @Test
    fun switchingToAnUnreachableSavedServerKeepsTheSignedInOneAndSaysSo() = runBlocking<Unit> {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        // A port taken and released at once, so connecting to it is refused.
        val gone = "http://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}"
        // Started undispatched so it listens before the switch and cannot miss the notice.
        val told = async(start = CoroutineStart.UNDISPATCHED) { Notices.notices.first { it.kind == Notices.NoticeKind.UNREACHABLE } }
        app.switchToSavedServer(SavedServer("gone", ServerConfig(baseUrl = gone, username = "demo", password = "demo")))
        // ConnectionMessages words it: the root cause of the refused connection.
        assertEquals("Connection refused", withTimeout(20_000) { told.await() }.text)
        // The signed-in server stays as it was.
        assertEquals(server, app.serverConfigState.value?.baseUrl)
        // The sign-in dialog's own sign-in (submitCredentials) words it the same way.
        assertTrue(!app.switchSession(ServerConfig(baseUrl = gone, username = "demo", password = "demo")))
        assertEquals("Connection refused", app.pairingHint.value)
    }

    @Test
    fun aStartWithTheSavedServerOutOfReachSignsInToItUnderTheOutageStrip() = runBlocking<Unit> {
        val gone = ServerConfig(baseUrl = "http://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}", username = "demo", password = "demo")
        // The saved config points at a refused address before start.
        app.serverConfigStore.saveServerConfig(gone)
        try {
            // start signs in to the saved server even though it cannot be reached.
            app.start()
            // Not the pairing form: the saved server stays signed in to, and the health monitor finds it out of reach.
            assertEquals(ErrorCategory.NETWORK, withTimeout(30_000) { app.healthMonitor.state.first { it == ConnectionState.UNREACHABLE }; app.healthMonitor.reason.first { it != null } })
            assertEquals(gone, app.serverConfigState.value)
        } finally {
            // The saved config is removed and the controller made inactive.
            app.serverConfigStore.deleteServerConfig()
            app.setActive(false)
        }
    }

    @Test
    fun refreshLyricsAsksTheServerAgainAndShowsWhatItFound() = runBlocking<Unit> {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        val song = app.songs.value.first { it.title == "Slack Water" }
        // Both listeners start undispatched so neither misses what the refresh emits.
        val told = async(start = CoroutineStart.UNDISPATCHED) { Notices.notices.first { it.kind == Notices.NoticeKind.LYRICS } }
        val shown = async(start = CoroutineStart.UNDISPATCHED) { LyricsRepository.refreshFlow.first { it.trackId == song.id } }
        app.refreshFixedLyrics(song.id)
        assertEquals("Lyrics refreshed", withTimeout(20_000) { told.await() }.text)
        // The refreshed lyrics that reach the page come from the server again.
        assertTrue("Between the tides" in shown.await().lyrics.lines.map { it.text })
    }

    @Test
    fun aRefusedPasswordAsksForTheSignInAgainAndTheRightOneIsKept() = runBlocking<Unit> {
        val config = ServerConfig(baseUrl = server, username = "demo", password = "demo")
        assertTrue(app.switchSession(config))
        // The password is changed on the server: its answers refuse the one signed in with.
        app.attachApi(app.createApi(config.copy(password = "changed")))
        app.publishConfig(config.copy(password = "changed"))
        // A probe is asked for every 100 ms until the health monitor reports AUTH, for up to 30
        // seconds.
        withTimeout(30_000) { while (app.healthMonitor.reason.value != ErrorCategory.AUTH) { app.healthMonitor.requestProbeNow(); delay(100) } }
        // A wrong password keeps the old config and sets an error.
        app.submitLoginDialog("demo", "wrong", server)
        assertEquals("changed", app.serverConfigState.value?.password)
        assertNotNull(app.errorFlow.value)
        // The right password is kept and saved, and the health monitor returns to CONNECTED.
        app.submitLoginDialog("demo", "demo", server)
        assertEquals("demo", app.serverConfigStore.loadServerConfig()?.password)
        withTimeout(30_000) { app.healthMonitor.state.first { it == ConnectionState.CONNECTED } }
    }

    @Test
    fun theBlockersRetryResumesOnlyOnceTheServerAnswers() = runBlocking<Unit> {
        val config = ServerConfig(baseUrl = server, username = "demo", password = "demo")
        assertTrue(app.switchSession(config))
        // Starts true; Retry sets it false only once the server answers.
        val loginDismissed = androidx.compose.runtime.mutableStateOf(true)
        // An API at an address the test expects no answer from.
        app.attachApi(app.createApi(config.copy(baseUrl = "http://127.0.0.1:9")))
        app.resumeConnectionFromBlocker(loginDismissed)
        // No answer, so Retry leaves it true.
        assertTrue(loginDismissed.value)
        app.attachApi(app.createApi(config))
        app.resumeConnectionFromBlocker(loginDismissed)
        // The real server answers, so Retry clears it.
        assertTrue(!loginDismissed.value)
    }
}
