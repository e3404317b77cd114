/*
 * Tests settings-related behaviour of one AppController and its screens, from settings links, the
 * Time Machine and Year in Review to home rows, downloads, Offline Mode, the equalizer, shortcuts,
 * Last.fm linking and the setup wizard. Each test instance builds its own scope and controller,
 * and the scope is cancelled after each test. Tests that need a music server sign in as demo to
 * the address in RENLEVO_TEST_SERVER, or to a local default, and expect songs such as a Jazz genre
 * and a Blue Triangle album to be there. Screen tests render Compose content off-screen, through
 * TextScene or ImageComposeScene, and find nodes by their semantics text. Most tests undo the
 * settings, downloads, playlists and system properties they change in finally blocks, since stored
 * settings can outlive a single test.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.heldForTheRun
import app.renlevo.android.api.Blocking
import app.renlevo.android.api.OfflineModeException
import app.renlevo.android.model.ApplyResult
import app.renlevo.android.model.DeepLinkAction
import app.renlevo.android.model.RemoteReply
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.SettingValue
import app.renlevo.android.model.SettingsLinkCodec
import app.renlevo.desktop.data.RecordedPlay
import app.renlevo.desktop.scenes.KeyboardShortcutsSheet
import app.renlevo.desktop.scenes.SettingsLabels
import app.renlevo.desktop.scenes.YearInReviewCalculator
import app.renlevo.desktop.scenes.ListeningClock
import androidx.compose.ui.platform.testTag
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Modifier
import app.renlevo.desktop.scenes.PlayRecord
import app.renlevo.desktop.scenes.YearInReviewScene
import app.renlevo.desktop.scenes.YearInReviewSummary
import app.renlevo.android.model.LoadGuard
import app.renlevo.android.model.LoadState
import app.renlevo.desktop.scenes.EqualizerBandRow
import app.renlevo.desktop.scenes.EqualizerEditor
import app.renlevo.android.model.EqualizerPresetHelper
import app.renlevo.android.model.EqualizerSettings
import app.renlevo.android.model.FilterKind
import app.renlevo.android.model.MetadataCorrection
import app.renlevo.android.model.Track
import app.renlevo.android.model.QuickPlayExtra
import app.renlevo.android.model.CustomHomeRow
import app.renlevo.android.model.CustomHomeRowUtils
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.dp
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.renlevo.android.model.HighlightMode
import app.renlevo.desktop.data.SavedServer
import app.renlevo.desktop.data.WindowFrameStore
import app.renlevo.desktop.scenes.SetupPage
import app.renlevo.desktop.scenes.CommandBuilder
import app.renlevo.desktop.scenes.CommandFilter
import app.renlevo.desktop.tui.OnboardingFlow
import app.renlevo.desktop.tui.SetupController
import app.renlevo.desktop.tui.Theme
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Share settings, the Time Machine, the settings pages' value words, the equalizer, shortcuts and song corrections. */
class SettingsJobsTest {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others, so a failing
     * background job of the controller does not end the rest of the test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The controller is built on the test's scope and also added to heldForTheRun.
     */
    private val app = AppController(scope).also(heldForTheRun::add)

    /**
     * Cancelling the scope ends every coroutine the controller launched on it, so none runs on
     * into the next test.
     */
    @AfterTest
    fun stop() = scope.cancel()

    @Test
    fun aSettingsLinkCommandOpensApplyTheseSettingsAndAForeignLinkIsRefused() = runBlocking {
        // A hand-written link in query form is answered NOT_FOUND, while a link from
        // SettingsLinkCodec is answered OK.
        val refused = app.fetchReplyFor(DeepLinkAction.OpenSettingsLink("renlevo://settings?theme=light"))
        assertEquals(RemoteReply.ReplyStatus.NOT_FOUND, refused.code)

        val link = SettingsLinkCodec.buildLink(mapOf("a.theme" to SettingValue.TextValue("light")))
        assertEquals(RemoteReply.ReplyStatus.OK, app.fetchReplyFor(DeepLinkAction.OpenSettingsLink(link)).code)
        // The reply comes before the review is ready, so the test waits up to five seconds for the
        // first non-null detail and expects it to be a Review of the settings in the link.
        val review = assertIs<ApplyResult.Review>(withTimeout(5_000) { app.settingsLinks.detail.first { it != null } }).review
        assertEquals(mapOf<String, SettingValue>("a.theme" to SettingValue.TextValue("light")), review.payload.values)
        // Clearing the pending review keeps it from carrying into later use of the same
        // controller.
        app.settingsLinks.clear()
    }

    @Test
    fun theTimeMachineMakesAPlaylistOfTheSongsPlayedInItsRange() = runBlocking {
        // The server address comes from the environment if set, otherwise a local default on port
        // 4533.
        val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        // Destructuring three songs throws if the server's song list holds fewer than three.
        val (inside, outside, elsewhere) = app.songs.value.take(3)
        val day = LocalDate.of(2026, 3, 14)
        // Turns a day into epoch milliseconds at 21:00 local time, so every play lands inside its
        // own calendar day whatever the zone.
        val at = { d: LocalDate -> d.atTime(21, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }
        // Two plays fall on the day itself and match this server, one on the day has an id this
        // server lacks, and one falls two days later.
        app.recentPlays.value = listOf(
            RecordedPlay(at(day), inside.title, trackId = inside.id),
            RecordedPlay(at(day.plusDays(2)), outside.title, trackId = outside.id),
            RecordedPlay(at(day), "Played on another server", trackId = "not-on-this-server"),
            // A song this server holds too, played on another: found by its title and artist.
            RecordedPlay(at(day), elsewhere.title, elsewhere.artist, trackId = "its-id-on-another-server"),
        )
        // The first of the month up to the day before holds none of the plays, so no playlist is
        // made and the message names that empty range.
        assertEquals("Nothing was played from 2026-03-01 to 2026-03-13.", timeMachinePlaylist(app, day.withDayOfMonth(1), day.minusDays(1)))

        // A one-day range keeps the inside song and the song found by title and artist, and drops
        // the unknown id and the later play.
        timeMachinePlaylist(app, day, day)
        // The playlist is named by its range, so one day gives the same date twice.
        val made = assertNotNull(app.playlists.value.firstOrNull { it.name == "Time Machine $day – $day" })
        // The assertion also fixes the order: the playlist lists the inside song first, then the
        // song found by title and artist.
        assertEquals(listOf(inside.id, elsewhere.id), app.fetchPlaylistTracks(made.id).map { it.id })
        // Removing it keeps the server's playlists as they were before the test.
        app.removePlaylist(made.id)
        // One song is said in the singular.
        val later = day.plusDays(2)
        // Two days later only the outside song was played, so the message counts "1 song" rather
        // than "1 songs".
        assertEquals("Playlist “Time Machine $later – $later” made: 1 song.", timeMachinePlaylist(app, later, later))
        app.playlists.value.first { it.name == "Time Machine $later – $later" }.let { app.removePlaylist(it.id) }
    }

    @Test
    fun theListeningClocksHourLabelsSitInsideItsDial() {
        // ListeningClock gets 24 values, 0 through 23, and its box carries a test tag so its
        // bounds can be found.
        val scene = TextScene { Box(Modifier.testTag("clock")) { ListeningClock(List(24) { it }) } }
        val nodes = scene.nodes()
        val dial = nodes.first { it.config.getOrNull(SemanticsProperties.TestTag) == "clock" }.boundsInRoot
        // Only the four quarter-hour labels are checked, each taken by the centre of its bounds.
        val labels = nodes.filter { n -> scene.texts(n).any { it in listOf("0", "6", "12", "18") } }.map { it.boundsInRoot.center }
        // The scene is closed before the assertion, so a failed check does not leave it open.
        scene.close()
        // The message prints the dial and label positions to show which one fell outside.
        assertTrue(labels.size == 4 && labels.all { dial.contains(it) }, "$dial $labels")
    }

    @Test
    fun yearInReviewLoadsOnlyAYearWithPlaysAndItsSlidesDraw() = runBlocking {
        val at = java.time.Instant.parse("2026-03-14T21:00:00Z")
        val plays = listOf(PlayRecord(at, "Duty Cycle", "Square Circle", "Pulse Width", 600), PlayRecord(at, "Coda", "Square Circle", "Tide Tables", 600))
        // Both plays fall in one year, so asking for the year before yields stats with no data,
        // and loadGuarded turns that into Empty.
        assertEquals(LoadState.Empty, LoadGuard.loadGuarded<YearInReviewSummary>({ it.hasNoData }) { YearInReviewCalculator.computeYearStats(plays, 2025) })
        val summary = assertIs<LoadState.Loaded<YearInReviewSummary>>(
            LoadGuard.loadGuarded<YearInReviewSummary>({ it.hasNoData }) { YearInReviewCalculator.computeYearStats(plays, 2026) }).value
        // Both plays are by Square Circle, so that artist tops the year with two plays.
        assertEquals("Square Circle" to 2, summary.topArtistName to summary.topArtistPlayCount)
        // The sheet with its first slide, drawn off-screen as the stats scene shows it.
        val image = androidx.compose.ui.renderComposeScene(800, 1000) { RenleVoDesktopTheme { YearInReviewScene(summary, onClick = {}) } }
        // A centre pixel that differs from the corner one shows the slide drew something over the
        // background; peekPixels must give a readable image.
        assertTrue(image.peekPixels()!!.getColor(400, 500) != image.peekPixels()!!.getColor(5, 5))
    }

    @Test
    fun aQuickPlayTileOfAGenreIsKeptForTheAccountAndPlaysThatGenre() = runBlocking {
        val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        // The Jazz tile comes from the genre choices the server offers; the test fails here if the
        // server has no Jazz genre.
        val jazz = assertNotNull(app.quickPlayChoices(QuickPlayExtra.Kind.GENRE).firstOrNull { it.name == "Jazz" })
        try {
            app.setQuickPlayExtras(listOf(jazz))
            // Emptying the in-memory list means the next check can only pass from what was stored.
            app.quickPlayExtras.value = emptyList()
            // Saving is not awaited, so the test polls every 20 ms for up to five seconds until a
            // stored value for an account mentions Jazz.
            withTimeout(5_000) { while (app.settingsStore.state.value.quickPlayExtras.values.none { "Jazz" in it }) delay(20) }
            // Reloading the home pins from the store must bring the tile back exactly as saved.
            app.loadHomePins()
            assertEquals(listOf(jazz), app.quickPlayExtras.value)
            app.playQuickPlayExtra(jazz)
            // Playing the tile must start a Jazz track within fifteen seconds.
            withTimeout(15_000) { while (app.player.state.value.currentTrack?.genre != "Jazz") delay(50) }
        } finally {
            // Playback is stopped and the stored tiles emptied even if an assertion failed.
            app.player.stopPlayback()
            app.setQuickPlayExtras(emptyList())
        }
    }

    @Test
    fun aRowOfPlaylistsIsKeptForTheAccountAndHoldsThePlaylistsOfItsRule() = runBlocking {
        val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        // A playlist is created on the server first so the row's rule has something to match.
        val made = assertNotNull(app.currentApi!!.createPlaylist("Home Row Test"))
        // The rule's prefix is lower case while the playlist name is capitalised, so the assertion
        // below expects the prefix match to ignore case.
        val row = CustomHomeRow(name = "Tests", fill = CustomHomeRow.Fill.Prefix("home row"))
        try {
            // Refreshing loads the new playlist into app.playlists before the row is matched
            // against it.
            app.refreshPlaylists()
            app.saveHomeRows(listOf(row))
            // As with the quick-play tiles, emptying the live value shows the reload reads the
            // stored row.
            app.customHomeRows.value = emptyList()
            app.loadHomePins()
            assertEquals(listOf(row), app.customHomeRows.value)
            // The row filtered for the demo account over the current playlists must hold only the
            // test playlist.
            assertEquals(listOf("Home Row Test"), CustomHomeRowUtils.limitRows(row, app.playlists.value, "demo", null).map { it.name })
        } finally {
            app.removePlaylist(made)
            app.saveHomeRows(emptyList())
        }
    }

    @Test
    fun anAlbumsDownloadButtonDownloadsEverySongOfTheAlbum() = runBlocking {
        val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        // The album is found through any song on it, then loaded as a pair of album and its songs;
        // both !! and assertNotNull fail the test if it is missing.
        val album = app.songs.value.first { it.album == "Blue Triangle" }.albumId!!.let { assertNotNull(app.loadAlbum(it)) }
        try {
            // The download runs on the test's own coroutine, so it has finished before the check.
            AlbumDownload(app, album.first).runSuspend(this)
            // Requiring a non-empty song list keeps all() from passing on an album with no songs.
            assertTrue(album.second.isNotEmpty() && album.second.all { app.downloads.isDownloaded(it.id) })
        } finally {
            // Each downloaded song is deleted so later tests start without them.
            album.second.forEach { app.downloads.deleteDownload(it.id) }
        }
    }

    @Test
    fun offlineModeFromTheCommandIsKeptAndADownloadedSongStillPlays() = runBlocking {
        val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        // The download must succeed before Offline Mode is turned on, as it needs the network.
        val track = app.songs.value.last()
        assertTrue(app.downloads.download(track))
        try {
            // The deep-link command turns Offline Mode on, and the setting is then stored as
            // offlineOnly.
            assertEquals(RemoteReply.ReplyStatus.OK, app.fetchReplyFor(DeepLinkAction.SetOfflineMode(true)).code)
            assertTrue(app.settingsStore.state.value.offlineOnly)
            // What Offline Mode keeps off the network is refused before any request.
            Blocking.setBlocked(true)
            // With requests blocked, loading a track fails with OfflineModeException rather than
            // any other error.
            assertIs<OfflineModeException>(runCatching { app.currentApi!!.loadTrack(track.id) }.exceptionOrNull())
            // A start in Offline Mode signs in to the saved server without asking it.
            assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
            app.playTracks(listOf(track))
            // Playback counts as started only once it is playing and past 200 ms, so a player that
            // only loaded the song does not pass.
            withTimeout(15_000) { while (!(app.player.state.value.isPlaying && app.player.livePositionMs() > 200)) delay(50) }
        } finally {
            // Requests are unblocked first, so turning Offline Mode off again and deleting the
            // download run as usual.
            Blocking.setBlocked(false)
            app.player.stopPlayback()
            app.fetchReplyFor(DeepLinkAction.SetOfflineMode(false))
            app.downloads.deleteDownload(track.id)
        }
    }

    @Test
    fun homeSectionsReadByTheirTitlesInTheSettingsPages() {
        // Known section keys are shown by their titles, while an unknown key such as "later" is
        // shown as it stands, all joined with commas.
        assertEquals("Year in Review, Featured Banner, later",
            SettingsLabels.valueText(SettingValue.ItemsValue(listOf("yearInReview", "hero", "later")), "h.order"))
        // An empty list reads "None" rather than an empty string.
        assertEquals("None", SettingsLabels.valueText(SettingValue.ItemsValue(emptyList()), "h.off"))
    }

    @Test
    fun aBandMovedMakesACustomCurveThatSavesAsAPresetAndComesBackAfterFlat() {
        // Asking band 5 for 15 dB gives 12 dB, so the gain is capped, and moving any band makes
        // the preset CUSTOM.
        val moved = EqualizerEditor.setBandGain(EqualizerSettings(), 5, 15f)
        assertEquals(FilterKind.CUSTOM, moved.preset)
        assertEquals(12f, moved.effectiveBandsDb[5])
        // The preset's name is trimmed of surrounding spaces.
        val preset = assertNotNull(EqualizerPresetHelper.toPreset(" Vocal ", moved))
        assertEquals("Vocal", preset.name)
        // Switching to FLAT sets every effective band to 0 dB, including the moved one.
        val flat = EqualizerEditor.setFilterType(moved, FilterKind.FLAT)
        assertEquals(0f, flat.effectiveBandsDb[5])
        // Applying the saved preset to the flat settings must bring back the moved curve band for
        // band.
        assertEquals(moved.effectiveBandsDb, EqualizerPresetHelper.applyPreset(preset, flat).effectiveBandsDb)
    }

    @Test
    fun aParametricBandFollowsAWholeSidewaysDragAndADisabledRowChangesNothing() {
        // The same drag runs once with the row enabled and once disabled, each in a fresh scene.
        for (enabled in listOf(true, false)) {
            // State lists let the callbacks' writes show in the next render and be read by the
            // test.
            val gains = androidx.compose.runtime.mutableStateListOf(0f)
            val frequencies = androidx.compose.runtime.mutableStateListOf(1000f)
            val scene = androidx.compose.ui.ImageComposeScene(400, 400) {
                RenleVoDesktopTheme {
                    // One parametric band at 1 kHz with a Q of 1.41, already selected, whose
                    // callbacks write straight into the lists.
                    EqualizerBandRow(gains, frequencies, listOf(1.41f), parametric = true, enabled = enabled, selected = 0,
                        onBandSelect = {}, onGainChange = { _, gain -> gains[0] = gain }, onFrequencyChange = { _, hz -> frequencies[0] = hz })
                }
            }
            try {
                // Rendering first lays the row out, so the semantics nodes have bounds to press
                // on.
                val nodes = scene.render().let { scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) } }
                // The label is found by its text, 1000 Hz shown as "1.00 kHz".
                val label = nodes.first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "1.00 kHz" } }
                // The fader is the node whose state description ends in dB.
                val fader = nodes.first { it.config.getOrNull(SemanticsProperties.StateDescription)?.endsWith("dB") == true }
                // Enabled: a sideways drag on the band's label, two octaves in steps; disabled: a drag on the fader.
                val start = (if (enabled) label else fader).boundsInRoot.center
                scene.sendPointerEvent(androidx.compose.ui.input.pointer.PointerEventType.Press, start,
                    buttons = androidx.compose.ui.input.pointer.PointerButtons(isPrimaryPressed = true), button = androidx.compose.ui.input.pointer.PointerButton.Primary)
                // Four moves of 24 px right and 8 px down each add up to 96 by 32 px, where the
                // release lands; a render after each lets the drag take it in.
                for (step in 1..4) {
                    scene.sendPointerEvent(androidx.compose.ui.input.pointer.PointerEventType.Move, start + androidx.compose.ui.geometry.Offset(24f * step, 8f * step),
                        buttons = androidx.compose.ui.input.pointer.PointerButtons(isPrimaryPressed = true))
                    scene.render()
                }
                scene.sendPointerEvent(androidx.compose.ui.input.pointer.PointerEventType.Release, start + androidx.compose.ui.geometry.Offset(96f, 32f),
                    button = androidx.compose.ui.input.pointer.PointerButton.Primary)
                scene.render()
                // Enabled, the drag takes 1 kHz two octaves up to 4 kHz within 1 Hz; disabled, the
                // frequency stays at 1 kHz.
                assertEquals(if (enabled) 4000f else 1000f, frequencies[0], 1f)
                // A disabled row also ignores a drag on its fader, so the gain stays at 0 dB.
                if (!enabled) assertEquals(0f, gains[0])
            } finally {
                scene.close()
            }
        }
    }

    @Test
    fun aShortcutRunsItsActionARebindMovesItAndNoneRunsWhileOneIsRecorded() {
        var played = 0
        // Only the first action counts plays; the other five do nothing.
        val actions = PlayerActions({ played++ }, {}, {}, {}, {}, {})
        val p = Key.P.keyCode
        // With no overrides Ctrl+P runs play, and dispatchShortcut returns true when it ran an
        // action.
        assertTrue(dispatchShortcut(true, p, ctrl = true, shift = false, alt = false, actions = actions, overrides = emptyMap()))
        // Moving play to Ctrl+Shift+P returns the new overrides map rather than changing a stored
        // one.
        val moved = ShortcutBindings.bindAction("play", ShortcutBindings.KeyChord("P", ctrl = true, alt = false, shift = true), emptyMap())
        // Under the new overrides the old chord no longer runs play.
        assertFalse(dispatchShortcut(true, p, ctrl = true, shift = false, alt = false, actions = actions, overrides = moved))
        assertTrue(dispatchShortcut(true, p, ctrl = true, shift = true, alt = false, actions = actions, overrides = moved))
        // recording is shared state, so it is reset in finally or every later shortcut test would
        // see nothing run.
        ShortcutBindings.recording = true
        try {
            assertFalse(dispatchShortcut(true, p, ctrl = true, shift = true, alt = false, actions = actions, overrides = moved))
        } finally {
            ShortcutBindings.recording = false
        }
        // Only the default chord and the rebound chord ran play, so the count is two.
        assertEquals(2, played)
    }

    @Test
    fun ctrlQRunsTheWindowsQuitWhichKeepsTheFrameAndEndsTheApplication() {
        // A fresh temporary folder keeps this window frame apart from any other store.
        val dir = java.nio.file.Files.createTempDirectory("renlevo-frame")
        var exited = false
        // The application scope only records that exit was asked for.
        val application = object : androidx.compose.ui.window.ApplicationScope { override fun exitApplication() { exited = true } }
        // The window is 900 by 700 dp at 40, 60, so the saved width can be checked.
        val window = androidx.compose.ui.window.WindowState(position = androidx.compose.ui.window.WindowPosition(40.dp, 60.dp), size = androidx.compose.ui.unit.DpSize(900.dp, 700.dp))
        val quit = SaveFrameAndExitAction(app, application, window, WindowFrameStore(dir))
        val actions = PlayerActions({}, {}, {}, {}, {}, {}, quit = quit)
        // Ctrl+Q with no overrides runs the quit action, which both ends the application and saves
        // the frame.
        assertTrue(dispatchShortcut(true, Key.Q.keyCode, ctrl = true, shift = false, alt = false, actions = actions, overrides = emptyMap()))
        assertTrue(exited)
        // A new store reading the same folder finds the saved width, so the frame was written to
        // disk.
        assertEquals(900f, WindowFrameStore(dir).load()?.width)
    }

    @Test
    fun lastFmsSettingsPageLinksTheAccountShowsItAndUnlinksIt() = runBlocking {
        // Port 0 lets the system pick a free port, read back below through the server's address.
        val lastFm = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/2.0/") { ex ->
                val body = if ("auth.getSession" in ex.requestURI.query) """{"session":{"name":"alice","key":"sk"}}""" else """{"token":"tok"}"""
                // The bodies are plain ASCII, so their character count equals the byte count sent
                // in the header.
                ex.sendResponseHeaders(200, body.length.toLong())
                ex.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        // These system properties point the app's Last.fm calls at the local server with its own
        // key and secret, and are cleared in finally.
        val props = mapOf("renlevo.lastFm" to "http://127.0.0.1:${lastFm.address.port}/2.0/", "renlevo.lastFmApiKey" to "K", "renlevo.lastFmSecret" to "S")
        props.forEach { (k, v) -> System.setProperty(k, v) }
        val scene = TextScene { SettingsSceneContent(app, NavDestination.SETTINGS) }
        // Polls every 20 ms, for up to ten seconds, until some node's text contains the part.
        suspend fun waitFor(part: String) = withTimeout(10_000) { while (!scene.shown(part)) delay(20) }
        try {
            scene.press("Last.fm")
            scene.press("Connect")
            // The approval link holds the token the local server handed out.
            waitFor("token=tok")
            // Finishing asks for the session, which the local server answers with the name alice.
            scene.press("I Approved It, Finish Linking")
            waitFor("Signed in as alice")
            assertEquals("alice", app.enrichmentAccounts.value.lastFmUsername)
            scene.press("Disconnect")
            waitFor("Not connected")
            // Disconnecting drops the session key as well as the shown name.
            assertEquals(null, app.enrichmentAccounts.value.lastFmSessionKey)
        } finally {
            // Disconnecting again in finally keeps a linked account from outliving a failed test.
            app.disconnectLastFm()
            scene.close()
            // stop(0) ends the server at once without waiting for open exchanges.
            lastFm.stop(0)
            props.keys.forEach(System::clearProperty)
        }
    }

    @Test
    fun lastFmsPageOpenedStraightFromListenBrainzsShowsLastFmsOwnRow() {
        val scene = TextScene { SettingsSceneContent(app, NavDestination.SETTINGS) }
        try {
            scene.press("ListenBrainz")
            scene.press("Connect")
            // The ListenBrainz connect page shows its token instructions.
            assertTrue(scene.shown("Copy your token, then paste it below"))
            scene.press("Last.fm")
            // Opening Last.fm straight from there must drop them and show Last.fm's own connection
            // row.
            assertFalse(scene.shown("Copy your token, then paste it below"), "the Last.fm page keeps none of ListenBrainz's controls")
            assertTrue(scene.shown("Not connected"))
        } finally {
            scene.close()
        }
    }

    @Test
    fun theCacheLimitRowShowsFiveGigabytesAndItsPlusKeepsSix() = runBlocking {
        val scene = TextScene { SettingsSceneContent(app, NavDestination.SETTINGS) }
        // The library settings are saved so the cache limit can be put back.
        val before = app.settingsStore.state.value.library
        try {
            scene.press("Downloads")
            // The page's value appears only after a render, so the test polls for up to five
            // seconds.
            withTimeout(5_000) { while (scene.nodes().none { "5 GB" in scene.texts(it) }) delay(20) }
            scene.press("+")
            // 1073741824 is 2^30 bytes, so one press of plus raises the stored limit from five to
            // six of the units the label shows.
            withTimeout(5_000) { while (app.settingsStore.state.value.library.cacheSizeLimitBytes != 6 * 1073741824L) delay(20) }
        } finally {
            scene.close()
            // Restoring the whole library section undoes the raised limit.
            app.settingsStore.update { it.copy(library = before) }
        }
    }

    @Test
    fun theShortcutsRunAgainOnceTheSheetClosesWhileOneIsRecorded() {
        // The sheet is shown while this state is true, and its close callback sets it false.
        val shown = androidx.compose.runtime.mutableStateOf(true)
        val scene = androidx.compose.ui.ImageComposeScene(1000, 900) {
            RenleVoDesktopTheme { if (shown.value) KeyboardShortcutsSheet({ shown.value = false }) }
        }
        // Clicks the centre of the first node whose text is exactly the label, then renders so the
        // press takes effect.
        fun click(label: String) {
            val at = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
                .first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }.boundsInRoot.center
            val primary = androidx.compose.ui.input.pointer.PointerButton.Primary
            scene.sendPointerEvent(androidx.compose.ui.input.pointer.PointerEventType.Press, at, buttons = androidx.compose.ui.input.pointer.PointerButtons(isPrimaryPressed = true), button = primary)
            scene.sendPointerEvent(androidx.compose.ui.input.pointer.PointerEventType.Release, at, button = primary)
            scene.render()
        }
        var played = 0
        // Each call dispatches Ctrl+P with default bindings and counts a run in played.
        val play = { dispatchShortcut(true, Key.P.keyCode, ctrl = true, shift = false, alt = false, actions = PlayerActions({ played++ }, {}, {}, {}, {}, {}), overrides = emptyMap()) }
        try {
            scene.render()
            // Play or pause waits for its new keys: no shortcut runs.
            click("Play or pause")
            assertFalse(play())
            // Done closes the sheet mid-recording, and the shortcuts run again.
            click("Done")
            assertFalse(shown.value)
            // Closing the sheet mid-recording must end recording, so Ctrl+P runs play again.
            assertTrue(play())
            assertEquals(1, played)
        } finally {
            scene.close()
            // Resetting recording here keeps a failure above from blocking shortcuts in later
            // tests.
            ShortcutBindings.recording = false
        }
    }

    @Test
    fun aSongCorrectionSavedFromTheDialogShowsInTheSongLists() = runBlocking {
        // The track exists only in the test; the correction changes its title alone.
        val track = Track(id = "settings-test-correction", title = "Koln Walk", artist = "Cafe Orsted")
        // The save is invoked with the test's coroutine scope, so it has run before the lists are
        // read.
        MetadataCorrectionSave(app, MetadataCorrection(track.id, title = "Köln Walk"))(this)
        try {
            // Preparing tracks for a list applies stored corrections, so the title changes while
            // the artist stays as it was.
            val shown = app.prepareTracks(listOf(track)).single()
            assertEquals("Köln Walk", shown.title)
            assertEquals("Cafe Orsted", shown.artist)
        } finally {
            // The correction is removed so it does not outlive the test.
            app.metadataCorrectionStore.remove(track.id)
        }
    }

    @Test
    fun aSetupPagePickerWritesItsSettingAndTheFlowEndsOnItsLastPage() = runBlocking {
        // The settings are saved so the karaoke choice can be put back.
        val before = app.settingsStore.state.value
        // A true-colour theme and no-op callbacks are enough to drive the navigator without a
        // screen.
        val setup = SetupController(app, { Theme(Theme.ColorMode.TRUE_COLOR) }, scope, { _, _ -> }, {})
        setup.navigator.jumpTo(SetupPage.LYRICS)
        val picker = setup.navigator.currentControls().filterIsInstance<OnboardingFlow.Control.Picker>().single()
        // Selecting by index picks the last HighlightMode, which differs from the default unless
        // that is also last.
        picker.onSelect(HighlightMode.entries.indexOf(HighlightMode.entries.last()))
        withTimeout(5_000) { while (app.settingsStore.state.value.karaoke != HighlightMode.entries.last()) delay(20) }
        // A pick from the setup page writes karaoke but leaves karaokeChosen false.
        assertFalse(app.settingsStore.state.value.karaokeChosen)
        app.settingsStore.update { it.copy(karaoke = before.karaoke, karaokeChosen = before.karaokeChosen) }
        // Every step before the last advances with outcome None, and the final advance reports
        // Finished.
        while (!setup.navigator.isLastStep) assertEquals(OnboardingFlow.Outcome.None, setup.navigator.advance())
        assertEquals(OnboardingFlow.Outcome.Finished, setup.navigator.advance())
    }

    @Test
    fun aFailedLastFmConnectsMessageGoesOnceTheNextConnectShowsTheApprovalLink() = runBlocking {
        // The local server answers 503 until up is set, then a token.
        var up = false
        val lastFm = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/2.0/") { ex ->
                val (code, body) = if (up) 200 to """{"token":"tok"}""" else 503 to "{}"
                ex.sendResponseHeaders(code, body.length.toLong())
                ex.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        val props = mapOf("renlevo.lastFm" to "http://127.0.0.1:${lastFm.address.port}/2.0/", "renlevo.lastFmApiKey" to "K", "renlevo.lastFmSecret" to "S")
        props.forEach { (k, v) -> System.setProperty(k, v) }
        // The wizard's finish callback does nothing, since the test never reaches the end.
        val scene = TextScene { SetupWizard(app) {} }
        try {
            scene.press("Next")
            scene.press("Connect")
            // The first connect fails on the 503, and the wizard must say Last.fm did not answer.
            withTimeout(10_000) { while (!scene.shown("Last.fm did not answer")) delay(20) }
            up = true
            scene.press("Connect")
            withTimeout(10_000) { while (!scene.shown("token=tok")) delay(20) }
            // Once the second connect shows the approval link, the failure message must be gone.
            assertFalse(scene.shown("Last.fm did not answer"), "the failed attempt's message goes with it")
        } finally {
            scene.close()
            lastFm.stop(0)
            props.keys.forEach(System::clearProperty)
        }
    }

    @Test
    fun aSetupSkippedInAnEarlierLaunchOpensOnceAtTheWindowsNextStart() = runBlocking {
        val before = app.settingsStore.state.value
        // The wizard is marked pending and not completed, with a skip recorded under the launch
        // value "an earlier launch".
        app.settingsStore.update { it.copy(setupWizardPending = true, setupWizardCompleted = false, setupWizardSkippedInLaunch = "an earlier launch") }
        // This State reads the store on every access, so the first show sees changes it makes
        // itself.
        val settings = object : androidx.compose.runtime.State<app.renlevo.desktop.data.DesktopSettings> { override val value get() = app.settingsStore.state.value }
        try {
            val shown = androidx.compose.runtime.mutableStateOf(false)
            // The first show is launched on the test's coroutine and sets shown to true.
            SetupWizardFirstShow(app, settings, shown).launch(this)
            assertTrue(shown.value)
            val again = androidx.compose.runtime.mutableStateOf(false)
            // A second show started against the same settings must leave its flag false.
            SetupWizardFirstShow(app, settings, again).launch(this)
            assertFalse(again.value, "the start after does not open it")
        } finally {
            // Only the pending and completed flags are put back.
            app.settingsStore.update { it.copy(setupWizardPending = before.setupWizardPending, setupWizardCompleted = before.setupWizardCompleted) }
        }
    }

    @Test
    fun aSavedServerThatRefusesTheSignInLeavesTheCurrentOneSignedIn() = runBlocking {
        val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
        val good = ServerConfig(baseUrl = server, username = "demo", password = "demo")
        assertTrue(app.switchSession(good))
        // The error is cleared first, so the wait below sees only the refused sign-in's error.
        app.errorFlow.value = null
        app.switchToSavedServer(SavedServer("refused", good.copy(password = "not the password")))
        withTimeout(10_000) { while (app.errorFlow.value == null) delay(20) }
        // After the refusal the controller keeps the good server's settings.
        assertEquals(good, app.serverConfig.value)
    }

    @Test
    fun thePaletteFindsACommandByPartOfItsNameAndRunsItAndKeepsUnavailableOnesDisabled() {
        // -1 marks that rating never ran; went stays null until navigation runs.
        var rated = -1
        var went: NavDestination? = null
        val actions = PlayerActions({}, {}, {}, {}, {}, { went = it }, rateCurrent = { rated = it })
        // Commands are built with Back and stop disabled, favourite enabled and a bitrate of 100.
        val commands = CommandBuilder.buildCommands(null, backEnabled = false, favoriteEnabled = true, stopEnabled = false,
            bitrate = 100, sourcePreference = null, seekEnabled = false)
        // A command that cannot run now is listed but disabled.
        assertFalse(commands.single { it.title == "Back" }.enabled)
        // Filtering on "rate 3" must leave one command, whose target rates the current song three.
        runCommand(app, CommandFilter.filter(commands, "rate 3").single().target, actions)
        assertEquals(3, rated)
        // The first command matching "albums" navigates to the albums destination.
        runCommand(app, CommandFilter.filter(commands, "albums").first().target, actions)
        assertEquals(NavDestination.ALBUMS, went)
    }
}

/** A window scene of [content], read and clicked by the words it shows. */
private class TextScene(content: @androidx.compose.runtime.Composable () -> Unit) {
    /**
     * Every scene is 1000 by 900 and wrapped in the app's theme.
     */
    private val scene = androidx.compose.ui.ImageComposeScene(1000, 900) { RenleVoDesktopTheme(content = content) }
    /**
     * Each call renders first, so nodes reflect any state changed since the last read.
     */
    fun nodes() = scene.render().let { scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) } }
    /**
     * A node without text yields an empty list.
     */
    fun texts(n: androidx.compose.ui.semantics.SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    /**
     * Invokes the click action of the first clickable node whose text equals the label, with no
     * pointer events; it throws if no such node exists.
     */
    fun press(label: String) = nodes().first { label in texts(it) && it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!.invoke()
    /**
     * Unlike press, this matches any text that contains the part.
     */
    fun shown(part: String) = nodes().any { n -> texts(n).any { part in it } }
    /**
     * Closing frees the scene; each test calls it in finally.
     */
    fun close() = scene.close()
}
