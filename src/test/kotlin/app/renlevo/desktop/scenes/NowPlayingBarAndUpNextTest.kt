package app.renlevo.desktop.scenes

import app.renlevo.desktop.data.SettingsStore
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.renlevo.android.model.BadgeStyle
import app.renlevo.android.model.MyPlayCountSource
import app.renlevo.android.model.PlayerControls
import app.renlevo.android.model.QualityLabels
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppController
import app.renlevo.desktop.ListenerStats
import app.renlevo.desktop.RenleVoDesktopTheme
import app.renlevo.desktop.FloatingSidePanelCard
import app.renlevo.desktop.player.DesktopPlaybackState
import app.renlevo.desktop.player.PlayerController
import app.renlevo.desktop.player.RadioPlayback
import app.renlevo.desktop.player.VlcPlayer
import app.renlevo.desktop.player.heldForTheRun
import app.renlevo.desktop.player.sineWav
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The now-playing bar and Up Next as the window draws them, pressed through their semantics. */
class NowPlayingBarAndUpNextTest {
    /**
     * Gathers the nodes of every semantics owner, so menus and popovers in their own owners are
     * found too.
     */
    private fun ImageComposeScene.nodes(): List<SemanticsNode> = semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }

    /**
     * A node's names are its texts plus its content descriptions, so icon-only buttons are matched
     * by their label just as text buttons are.
     */
    private fun SemanticsNode.names(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /**
     * Polls up to 300 times with a render and then a 50 ms sleep, about 15 s in all. It returns as
     * soon as check holds; on timeout it fails with every name on screen, to show what was drawn
     * instead.
     */
    private fun ImageComposeScene.await(what: String, check: () -> Boolean) {
        repeat(300) {
            render()
            if (check()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting until $what; shown: ${nodes().flatMap { it.names() }}")
    }

    private fun ImageComposeScene.shows(name: String) = nodes().any { name in it.names() }

    /** Presses the control that [name] labels. */
    private fun ImageComposeScene.press(name: String) {
        // The name is awaited first, then the last clickable node carrying it is pressed, so where
        // a label occurs more than once, such as in the bar and in an opened menu, the later node
        // is pressed.
        await("$name shows") { shows(name) }
        nodes().last { name in it.names() && it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test
    fun aPlayingStationShowsLiveAndPausesPlaysAndStopsFromTheBar() {
        // A SupervisorJob keeps one failing child from cancelling the player's other work; the
        // scope is cancelled in finally.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // No URL resolves for a stream id, and the VLC engine plays into a dummy audio output, so
        // no sound device is needed.
        val player = PlayerController(scope, streamUrlFor = { null }, engineFactory = { VlcPlayer.create().apply { setOutput("adummy", null) } })
            .also(heldForTheRun::add)
        var miniPlayer = 0
        val scene = ImageComposeScene(1100, 200) {
            RenleVoDesktopTheme {
                // Collecting the player's state makes the bar recompose whenever playback changes.
                val playback = player.state.collectAsState().value
                NowPlayingBar(
                    playback, playback.radio?.stationName, 1f, player::previous, { player.togglePlayback() }, player::next, player::seekToFraction,
                    player::toggleShuffle, player::cycleRepeat, player::setVolume, onExpand = {}, onStop = player::stopPlayback,
                    onOpenMiniPlayer = { miniPlayer++ },
                )
            }
        }
        try {
            // A 30 s sine WAV file is played as the station's stream through a file URL.
            player.playRadio(RadioPlayback("Tone FM"), "file://" + sineWav(30.0).absolutePath)
            // Both the player and the drawn bar must agree before the test goes on: the state
            // reports playing and the Pause control shows.
            scene.await("the station plays") { player.state.value.isPlaying && scene.shows("Pause") }
            assertTrue(scene.shows("LIVE"))
            // The radio middle: the song the station plays (none named: a live broadcast) and the station; its artwork opens the mini-player.
            assertTrue(scene.shows("Live broadcast") && scene.shows("Tone FM"))
            scene.press("Open Mini Player")
            assertEquals(1, miniPlayer)
            scene.press("Pause")
            // After pausing, the control's label flips from Pause to Play.
            scene.await("the station pauses") { !player.state.value.isPlaying && scene.shows("Play") }
            scene.press("Play")
            scene.await("the station plays again") { player.state.value.isPlaying }
            scene.press("Stop")
            // Stopping clears the radio part of the state, which ends the loop.
            scene.await("the station stops") { player.state.value.radio == null }
            assertNull(player.state.value.radio)
        } finally {
            scene.close()
            player.stopPlayback()
            scope.cancel()
        }
    }

    @Test
    fun theBarsPlayPausePausesASongWhereItIsAndPlaysItOnFromThere() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = AppController(scope).also(heldForTheRun::add)
        // Needs a live server: RENLEVO_TEST_SERVER if it is set, otherwise port 4533 on this
        // machine, signed in as demo; switchSession must report success.
        val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        // Picks the longest song, counting a missing duration as 0, so it is still playing through
        // both rounds.
        val track = app.songs.value.maxBy { it.duration ?: 0 }
        val scene = ImageComposeScene(1100, 200) {
            RenleVoDesktopTheme {
                val playback = app.player.state.collectAsState().value
                NowPlayingBar(playback, track.title, 1f, {}, { app.player.togglePlayback() }, {}, {}, {}, {}, {}, onExpand = {})
            }
        }
        try {
            // The library's song, as a press on a row plays it; the bar pauses it, plays it on and pauses it again, each time where it is.
            app.playTracks(listOf(track))
            var at = 0L
            // Each round waits until the song has played more than a second past the last pause,
            // then pauses it. If the first pause lands near 1200 ms, at becomes 1200 and the
            // second round waits for a position past 2200 ms.
            for (step in 1..2) {
                scene.await("the song plays on") { app.player.state.value.isPlaying && app.player.livePositionMs() > at + 1_000 }
                scene.press("Pause")
                scene.await("the song pauses") { !app.player.state.value.isPlaying && scene.shows("Play") }
                // Half a second later the song must still be paused and its position must not have
                // fallen back below the mark.
                Thread.sleep(500)
                assertTrue(!app.player.state.value.isPlaying && app.player.livePositionMs() > at + 1_000, "paused at ${app.player.livePositionMs()} ms")
                at = app.player.livePositionMs()
                scene.press("Play")
            }
        } finally {
            scene.close()
            app.player.stopPlayback()
            scope.cancel()
        }
    }

    @Test
    fun upNextPlaysARowAndShowsTheEarlierRowsAndTheEndOfTheQueue() {
        // Only the first track has a cover and an artist; that cover is the one measured once the
        // earlier rows open.
        val tracks = listOf(Track("a", "First", artist = "Miles", coverArtId = "cover-a"), Track("b", "Second"), Track("c", "Third"))
        val played = mutableListOf<Int>()
        val coverWidths = mutableMapOf<String, Int>()
        var current = 0
        // Builds a fresh scene for a given current index. Its cover slot records each laid-out
        // cover's width by id, so a width above zero means that cover was actually placed.
        val panel = { index: Int ->
            ImageComposeScene(400, 700) {
                RenleVoDesktopTheme { Box { UpNextPanel(tracks, index, { id, modifier -> Box(modifier.onGloballyPositioned { coverWidths[id] = it.size.width }) },
                    onPlayAt = { played += it }, countLabel = "tracks") } }
            }
        }
        val first = panel(current)
        try {
            // Pressing the third row reports index 2.
            first.press("Third")
            assertEquals(listOf(2), played)
            // With the first track current, the queue's end marker is not shown.
            assertTrue(!first.shows("End of queue"))
        } finally {
            first.close()
        }
        // Index 2 is the last track, so the end marker must show and the first two rows sit behind
        // Earlier.
        current = 2
        val last = panel(current)
        try {
            last.await("the end of the queue shows") { last.shows("End of queue") }
            last.press("Earlier")
            // An earlier row draws its cover as a queue row does.
            last.await("the earlier row's cover shows") { (coverWidths["cover-a"] ?: 0) > 0 }
            last.press("First")
            // The earlier row plays its own index, 0, after the earlier 2.
            assertEquals(listOf(2, 0), played)
        } finally {
            last.close()
        }
    }

    @Test
    fun aQueueRowsContextMenuPlaysItNextRemovesItAndShowsItsArtist() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val vm = AppController(scope).also(heldForTheRun::add)
        val tracks = listOf(Track("a", "First"), Track("b", "Second"), Track("c", "Third", artist = "Miles", artistId = "ar-1"))
        // Queued without playing, so index 0 is current and nothing sounds.
        vm.player.setQueue(tracks, play = false)
        val opened = mutableListOf<String>()
        // The panel as the window builds it, over the player's queue.
        val scene = ImageComposeScene(400, 700) { RenleVoDesktopTheme { app.renlevo.desktop.SidePanelContent(vm, app.renlevo.desktop.SidePanel.QUEUE) { opened += it } } }
        // Opens a row's context menu with a real secondary press and release at the row's centre,
        // then presses the menu item through semantics.
        fun menuOn(title: String, item: String) {
            scene.await("$title shows") { scene.shows(title) }
            val row = scene.nodes().first { title in it.names() }.boundsInRoot.center
            scene.sendPointerEvent(PointerEventType.Press, row, buttons = PointerButtons(isSecondaryPressed = true), button = PointerButton.Secondary)
            scene.sendPointerEvent(PointerEventType.Release, row, button = PointerButton.Secondary)
            scene.press(item)
        }
        try {
            menuOn("Third", "Play Next")
            // Play Next moves c to just after the current a, giving a, c, b.
            scene.await("Third follows the playing song") { vm.player.state.value.queue.map { it.id } == listOf("a", "c", "b") }
            menuOn("Second", "Remove from Queue")
            // Removing b leaves a, c.
            scene.await("Second is gone") { vm.player.state.value.queue.map { it.id } == listOf("a", "c") }
            menuOn("Third", "Show Artist")
            // Show Artist hands the row's artist id to the panel's open callback.
            assertEquals(listOf("ar-1"), opened)
        } finally {
            scene.close()
            scope.cancel()
        }
    }

    @Test
    fun upNextsHistoryListsTheLastFmAccountsPlaysAndShowMoreOpensRecentlyPlayed() {
        // Last.fm's recent tracks, as the program reads them through its own client.
        val twoHoursAgo = System.currentTimeMillis() / 1000 - 7_300
        // A local HTTP server on a free port: a query naming user.getRecentTracks gets one dated
        // track, and any other request gets an empty object.
        val lastFm = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = (if ("user.getRecentTracks" in ex.requestURI.query) """{"recenttracks":{"track":[{"name":"Undertow","artist":{"#text":"The Sine Waves"},
                    "album":{"#text":"Low Tide"},"date":{"uts":"$twoHoursAgo"}}]}}""" else "{}").toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        // A temporary home directory keeps what the controller writes out of the real user's home.
        System.setProperty("user.home", kotlin.io.path.createTempDirectory("history-home").toString())
        // Set before the controller is built: the Last.fm base URL points at the local server,
        // with placeholder key and secret.
        mapOf("renlevo.lastFm" to "http://127.0.0.1:${lastFm.address.port}/2.0/", "renlevo.lastFmApiKey" to "K", "renlevo.lastFmSecret" to "S")
            .forEach { (k, v) -> System.setProperty(k, v) }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val vm = AppController(scope).also(heldForTheRun::add)
        // A Last.fm username makes the history tab fetch that account's plays.
        vm.enrichmentAccounts.value = app.renlevo.desktop.data.EnrichmentAccounts(lastFmUsername = "bob")
        // The panel as the window builds it.
        val scene = ImageComposeScene(400, 700) { RenleVoDesktopTheme { app.renlevo.desktop.SidePanelContent(vm, app.renlevo.desktop.SidePanel.QUEUE) } }
        try {
            scene.press("History")
            // The fetched play must show its title, its artist and its age as 2h.
            scene.await("the play shows") { scene.shows("Undertow") && scene.shows("The Sine Waves") && scene.shows("2h") }
            scene.press("Show more")
            // Show more navigates the controller to Recently Played.
            assertEquals(app.renlevo.desktop.NavDestination.RECENTLY_PLAYED, vm.destination.value)
        } finally {
            scene.close()
            lastFm.stop(0)
            scope.cancel()
        }
    }

    @Test
    fun upNextsSavePressSavesTheQueueAsAPlaylistAndItsMenuKeepsOrResumesAQueue() {
        val tracks = listOf(Track("a", "First"), Track("b", "Second"), Track("c", "Third"))
        val drafts = mutableListOf<List<Track>>()
        val asked = mutableListOf<String>()
        // The first two lambdas return true; the last two only record which menu item ran, save or
        // resume.
        val actions = QueueActions({ true }, { true }, { asked += "save" }, { asked += "resume" })
        val scene = ImageComposeScene(400, 700) {
            RenleVoDesktopTheme {
                Box { UpNextPanel(tracks, 0, { _, _ -> }, onPlayAt = {}, countLabel = "tracks", onSaveAsPlaylist = { drafts += it }, queueActions = actions) }
            }
        }
        try {
            // A click on Save saves the queue, the playing song first; a secondary click opens its menu.
            scene.await("Save shows") { scene.shows("Save") }
            // Several nodes may carry the name Save; the one with the smallest area is the button
            // itself, and its centre is where the mouse presses.
            val save = scene.nodes().filter { "Save" in it.names() }.minBy { it.size.width * it.size.height }.boundsInRoot.center
            scene.sendPointerEvent(PointerEventType.Press, save, buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
            scene.sendPointerEvent(PointerEventType.Release, save, button = PointerButton.Primary)
            // A primary click hands the whole queue over in order; with index 0 current, the
            // playing song is already first.
            assertEquals(listOf(tracks), drafts)
            scene.sendPointerEvent(PointerEventType.Press, save, buttons = PointerButtons(isSecondaryPressed = true), button = PointerButton.Secondary)
            scene.sendPointerEvent(PointerEventType.Release, save, button = PointerButton.Secondary)
            scene.press("Save Queue…")
            // The Save Queue… item runs the save action exactly once.
            assertEquals(listOf("save"), asked)
        } finally {
            scene.close()
        }
    }

    @Test
    fun upNextsAutoMixPillTurnsAutoMixOnAndItsMenuPicksWhatItSeedsFrom() {
        val tracks = listOf(Track("a", "First"), Track("b", "Second"))
        var autoMix = false
        val picked = mutableListOf<app.renlevo.android.model.SourcePreference>()
        // The selector reports Best Available as the current source and records each source
        // picked.
        val selector = SourceSelector({ app.renlevo.android.model.SourcePreference.BEST_AVAILABLE }, { picked += it })
        // As the window joins them: the source selector provided around the panel, the pill toggling AutoMix.
        val scene = ImageComposeScene(400, 700) {
            RenleVoDesktopTheme {
                androidx.compose.runtime.CompositionLocalProvider(LocalSourceSelector provides selector) {
                    Box { UpNextPanel(tracks, 0, { _, _ -> }, onPlayAt = {}, countLabel = "tracks", onAutoMixToggle = { autoMix = !autoMix },
                        autoMixSeedLabel = seedSourceLabel(selector.selected())) }
                }
            }
        }
        try {
            // A primary press flips the toggle, which is a local flag here.
            scene.press("AutoMix")
            assertTrue(autoMix)
            // As with Save, the smallest node named AutoMix is the pill, which is right-clicked at
            // its centre to open its menu.
            val pill = scene.nodes().filter { "AutoMix" in it.names() }.minBy { it.size.width * it.size.height }.boundsInRoot.center
            scene.sendPointerEvent(PointerEventType.Press, pill, buttons = PointerButtons(isSecondaryPressed = true), button = PointerButton.Secondary)
            scene.sendPointerEvent(PointerEventType.Release, pill, button = PointerButton.Secondary)
            scene.press("AutoMix seeds from")
            // Picked with the pointer, as in the window: the submenu's press must not dismiss the menu before its release.
            scene.await("the sources show") { scene.shows("ListenBrainz") }
            // The source is chosen with a real primary press and release, not a semantics click,
            // so the submenu must survive the press and act on the release.
            val source = scene.nodes().first { "ListenBrainz" in it.names() }.boundsInRoot.center
            scene.sendPointerEvent(PointerEventType.Press, source, buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
            scene.sendPointerEvent(PointerEventType.Release, source, button = PointerButton.Primary)
            // Exactly one pick reaches the selector: ListenBrainz.
            assertEquals(listOf(app.renlevo.android.model.SourcePreference.LISTENBRAINZ), picked)
        } finally {
            scene.close()
        }
    }

    @Test
    fun swipingTheBarsCoverLeftPlaysTheNextSong() {
        var next = 0
        // A fixed state with two tracks and the first current; the bar is not wired to a player,
        // so only the next callback can show the swipe worked.
        val playback = DesktopPlaybackState(queue = listOf(Track("a", "Blue Tone"), Track("b", "Red Tone")), index = 0, durationMs = 60_000)
        val scene = ImageComposeScene(1100, 300) {
            RenleVoDesktopTheme { NowPlayingBar(playback, "Blue Tone", 1f, {}, {}, { next++ }, {}, {}, {}, {}, onExpand = {}) }
        }
        try {
            scene.await("the cover shows") { scene.shows("Open Mini Player") }
            val cover = scene.nodes().first { "Open Mini Player" in it.names() }.boundsInRoot.center
            var time = 0L
            fun send(type: PointerEventType, x: Float, pressed: Boolean) {
                // Each event advances the clock 16 ms, kept in nanoseconds for render and divided
                // down to milliseconds for the pointer event.
                time += 16_000_000L
                scene.sendPointerEvent(type, cover.copy(x = x), buttons = PointerButtons(isPrimaryPressed = pressed), timeMillis = time / 1_000_000L, button = PointerButton.Primary)
                scene.render(time)
            }
            // Press at the cover, drag 8 steps of 20 px to the left, then release 160 px left of
            // where it started: 20 px every 16 ms.
            send(PointerEventType.Press, cover.x, true)
            for (step in 1..8) send(PointerEventType.Move, cover.x - step * 20f, true)
            send(PointerEventType.Release, cover.x - 160f, false)
            // The cover slides off, then the next song plays.
            repeat(120) { if (next == 0) { time += 16_000_000L; scene.render(time); Thread.sleep(5) } }
            // The swipe advances exactly once.
            assertEquals(1, next)
        } finally {
            scene.close()
        }
    }

    @Test
    fun featureFlagsImpliesIsFalseOnlyWhereThePremiseHoldsAndTheConsequentDoesNot() {
        val pairs = listOf(true to true, true to false, false to true, false to false)
        // Truth table in the order true→true, true→false, false→true, false→false: only a true
        // premise with a false consequent gives false.
        assertEquals(listOf(true, false, true, true), pairs.map { (p, c) -> app.renlevo.android.model.FeatureFlags.implies(p, c) })
    }

    @Test
    fun theBarsScrubberSeeksAndItsArtistLineListsTheSongsArtistsAndOpensTheOneChosen() {
        val opened = mutableListOf<String>()
        val seeks = mutableListOf<Float>()
        val playback = DesktopPlaybackState(queue = listOf(Track("a", "Blue Tone", artist = "Miles", artistId = "ar-1")), index = 0, durationMs = 60_000)
        val scene = ImageComposeScene(1100, 300) {
            RenleVoDesktopTheme {
                NowPlayingBar(playback, "Blue Tone", 1f, {}, {}, {}, { seeks += it }, {}, {}, {}, onExpand = {}, onArtistClick = { opened += it })
            }
        }
        try {
            // Hovering the seek line opens the expanded scrubber: the position and the time left beside the hover scrubber,
            // which seeks where it is set.
            scene.await("the seek line shows") { scene.shows("Playback position") && !scene.shows("-1:00") }
            scene.sendPointerEvent(PointerEventType.Move, scene.nodes().first { "Playback position" in it.names() }.boundsInRoot.center)
            // Position 0 of a 60 000 ms song shows as 0:00 elapsed and -1:00 left.
            scene.await("the scrubber shows") { scene.shows("0:00") && scene.shows("-1:00") }
            // Setting progress to half hands the seek callback the fraction 0.5, not milliseconds.
            scene.nodes().first { "Playback position" in it.names() }.config[SemanticsActions.SetProgress].action!!.invoke(0.5f)
            assertEquals(listOf(0.5f), seeks)
            // Leaving the scrubber shows the title and the artist · album line again.
            val line = scene.nodes().first { "Playback position" in it.names() }.boundsInRoot.center
            // A small move on the line and then a move to the top-left corner take the pointer off
            // the scrubber, so the title and artist line return.
            scene.sendPointerEvent(PointerEventType.Move, line.copy(x = line.x + 1f))
            scene.render()
            scene.sendPointerEvent(PointerEventType.Move, androidx.compose.ui.geometry.Offset(1f, 1f))
            // The artist · album line (MetaLine): the artist's link opens the song's artist; a press on the area around it lists the artists.
            scene.press("Miles")
            assertEquals(listOf("ar-1"), opened)
            // True if this node or any descendant carries the name.
            fun SemanticsNode.holds(name: String): Boolean = name in names() || children.any { it.holds(name) }
            // Picks the last clickable node that contains Miles somewhere below it without
            // carrying the name itself: the area around the artist link rather than the link.
            scene.nodes().last { it.config.getOrNull(SemanticsActions.OnClick) != null && "Miles" !in it.names() && it.holds("Miles") }
                .config[SemanticsActions.OnClick].action!!.invoke()
            scene.await("the artists' menu opens") { scene.shows("Artists") }
            scene.press("Miles")
            // The artists' menu opens the same artist id a second time.
            assertEquals(listOf("ar-1", "ar-1"), opened)
        } finally {
            scene.close()
        }
    }

    @Test
    fun theBarsListenerChipShowsLastFmsListenersAndTheUsersPlays() {
        val playback = DesktopPlaybackState(queue = listOf(Track("a", "Blue Tone", artist = "Miles", album = "Kind")), index = 0, durationMs = 60_000)
        // 1234 listeners from Last.fm and 3 of the user's own plays from the server.
        val stats = ListenerStats(1_234L, MyPlayCountSource.LASTFM, 3L, MyPlayCountSource.NAVIDROME)
        val scene = ImageComposeScene(1100, 300) {
            RenleVoDesktopTheme { NowPlayingBar(playback, "Blue Tone", 1f, {}, {}, {}, {}, {}, {}, {}, onExpand = {}, listenerStats = stats) }
        }
        try {
            // The count 1234 is shortened to 1.2K, the user's plays are worded with their source,
            // and the album name shows.
            scene.await("the chip shows") { scene.shows("1.2K") && scene.shows("You played this 3 times (from the server)") && scene.shows("Kind") }
        } finally {
            scene.close()
        }
    }

    @Test
    fun theBarsAutoMixPillTurnsAutoMixOnForThisRunAndTheNextAndItsStarsRateTheSong() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = AppController(scope).also(heldForTheRun::add)
        val playback = DesktopPlaybackState(queue = listOf(Track("a", "Blue Tone")), index = 0, durationMs = 60_000)
        // The label is taken from the stored settings so the tooltip text below can be built to
        // match it exactly.
        val source = seedSourceLabel(app.settingsStore.state.value.autoMixSource)
        val scene = ImageComposeScene(1100, 300) {
            RenleVoDesktopTheme {
                val on = app.autoMix.enabled.collectAsState().value
                val ratings = app.ratingOverrides.collectAsState().value
                NowPlayingBar(playback, "Blue Tone", 1f, {}, {}, {}, {}, {}, {}, {}, onExpand = {},
                    autoMixEnabled = on, onToggleAutoMix = { app.autoMix.enabled.value = !app.autoMix.enabled.value },
                    autoMixSource = source,
                    rating = ratings.ratingFor("a") ?: 0, onRate = { app.rate("a", it) })
            }
        }
        try {
            // Turned off first, so the press below must turn it on whatever an earlier run left
            // stored.
            app.autoMix.disable()
            // The pill's tooltip names the source AutoMix seeds from.
            scene.press("AutoMix \u00b7 $source: keep playing $source-powered similar tracks when the queue ends")
            // AutoMix is on, and stays on after a restart.
            scene.await("AutoMix is kept on") { SettingsStore().state.value.autoMixEnabled }
            // A fresh controller starts with AutoMix already on, read back from the saved setting.
            assertTrue(AppController(scope).also(heldForTheRun::add).autoMix.enabled.value)
            scene.press("Rate 4")
            // A held rating offers Clear rating; the override must then be 4 for the song's id.
            scene.await("the song's four stars hold") { scene.shows("Clear rating") }
            assertEquals(4, app.ratingOverrides.value.ratingFor("a"))
        } finally {
            // Turned off again and waited on until saved, so later tests and runs do not start
            // with AutoMix on.
            app.autoMix.disable()
            scene.await("AutoMix is kept off") { !SettingsStore().state.value.autoMixEnabled }
            scene.close()
            scope.cancel()
        }
    }

    @Test
    fun theBarsMoreButtonOpensItsMenuWhoseItemRuns() {
        var miniPlayer = 0
        val playback = DesktopPlaybackState(queue = listOf(Track("a", "Blue Tone")), index = 0, durationMs = 60_000)
        val scene = ImageComposeScene(1100, 400) {
            RenleVoDesktopTheme {
                // The menu's items come from menuActions; one item here counts its runs.
                Box { NowPlayingBar(playback, "Blue Tone", 1f, {}, {}, {}, {}, {}, {}, {}, onExpand = {}, menuActions = { listOf(BarAction("Mini Player") { miniPlayer++ }) }) }
            }
        }
        try {
            scene.press("More Actions")
            scene.press("Mini Player")
            assertEquals(1, miniPlayer)
        } finally {
            scene.close()
        }
    }

    @Test
    fun theVolumePopoverSetsTheVolume() {
        val volumes = mutableListOf<Float>()
        val playback = DesktopPlaybackState(queue = listOf(Track("a", "Blue Tone")), index = 0, durationMs = 60_000)
        val scene = ImageComposeScene(1100, 400) {
            RenleVoDesktopTheme { Box { NowPlayingBar(playback, "Blue Tone", 1f, {}, {}, {}, {}, {}, {}, { volumes += it }, onExpand = {}) } }
        }
        try {
            scene.press("Volume")
            // The popover's slider is the node named Volume that also accepts set-progress, which
            // the Volume button does not.
            scene.await("the popover's slider shows") { scene.nodes().any { "Volume" in it.names() && it.config.getOrNull(SemanticsActions.SetProgress) != null } }
            scene.nodes().first { "Volume" in it.names() && it.config.getOrNull(SemanticsActions.SetProgress) != null }.config[SemanticsActions.SetProgress].action!!.invoke(0.25f)
            // The slider's fraction reaches the volume callback unchanged.
            assertEquals(0.25f, volumes.last())
        } finally {
            scene.close()
        }
    }

    @Test
    fun aSleepTimerToTheEndOfTheTrackShowsItsBadgeWhichCancelsIt() {
        var cancelled = 0
        val playback = DesktopPlaybackState(queue = listOf(Track("a", "Blue Tone")), index = 0, durationMs = 60_000)
        val scene = ImageComposeScene(1100, 300) {
            RenleVoDesktopTheme {
                // A timer set to the end of the track shows a badge labelled End of track;
                // pressing it calls onTimerClick.
                NowPlayingBar(playback, "Blue Tone", 1f, {}, {}, {}, {}, {}, {}, {}, onExpand = {}, timerActive = true, timerEndOfTrack = true, onTimerClick = { cancelled++ })
            }
        }
        try {
            scene.press("End of track")
            assertEquals(1, cancelled)
        } finally {
            scene.close()
        }
    }

    @Test
    fun theQualityChipsMenuOpensTheAudioPathOfThePlayingSong() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = AppController(scope).also(heldForTheRun::add)
        val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        // Picks the first song with a file suffix, so QualityBadgeInfo.create below is expected to
        // give a badge, which the code asserts with !!.
        val track = app.songs.value.first { it.suffix != null }
        app.playTracks(listOf(track))
        val scene = ImageComposeScene(1100, 800) {
            RenleVoDesktopTheme {
                val playback = app.player.state.collectAsState().value
                Box {
                    NowPlayingBar(playback, track.title, 1f, {}, {}, {}, {}, {}, {}, {}, onExpand = {},
                        streamInfo = QualityBadgeInfo.create(track, app.settingsStore.state.value.qualityBadgeSettings), badgeStateHolder = app.badgeStateHolder)
                }
            }
        }
        try {
            scene.await("the song plays") { app.player.state.value.isPlaying }
            // The chip's label is built the same way the bar builds it, so it can be pressed by
            // name.
            val chip = QualityLabels.prettyLabels(QualityBadgeInfo.create(track, app.settingsStore.state.value.qualityBadgeSettings)!!.text)
            scene.press(chip)
            scene.press("Audio Path")
            // The Audio Path view must name the song's source as Original Stream.
            scene.await("the Audio Path shows the song's source") { scene.shows("Original Stream") }
        } finally {
            scene.close()
            app.player.stopPlayback()
            scope.cancel()
        }
    }

    @Test
    fun aSecondaryClickOnTheQualityChipSwitchesTheBadgeStyle() {
        val styles = mutableListOf<BadgeStyle>()
        // The style getter always reports Detailed and the setter records each style asked for;
        // the other arguments are left empty.
        val holder = BadgeStateHolder({ null }, emptyFlow(), { null }, {}, {}, { BadgeStyle.DETAILED }, { styles += it })
        val playback = DesktopPlaybackState(queue = listOf(Track("a", "Blue Tone", suffix = "mp3", bitRate = 64)), index = 0, durationMs = 60_000)
        val info = QualityBadgeInfo("MP3 · 64 kbps", false)
        val scene = ImageComposeScene(1100, 300) {
            RenleVoDesktopTheme { NowPlayingBar(playback, "Blue Tone", 1f, {}, {}, {}, {}, {}, {}, {}, onExpand = {}, streamInfo = info, badgeStateHolder = holder) }
        }
        try {
            val label = QualityLabels.prettyLabels(info.text)
            scene.await("the chip shows") { scene.shows(label) }
            val chip = scene.nodes().first { label in it.names() }.boundsInRoot.center
            scene.sendPointerEvent(PointerEventType.Press, chip, buttons = PointerButtons(isSecondaryPressed = true), button = PointerButton.Secondary)
            scene.sendPointerEvent(PointerEventType.Release, chip, button = PointerButton.Secondary)
            // A single secondary click on the chip asks for Simple, switched from Detailed.
            assertEquals(listOf(BadgeStyle.SIMPLE), styles)
        } finally {
            scene.close()
        }
    }

    @Test
    fun theTransportShowsSmartShuffleAndItsSkipButtonsSeekBySkipSeconds() {
        val seeks = mutableListOf<Float>()
        // Position 30 000 of 60 000 ms. Since the state never changes, both skips start from
        // there: forward gives 45 000 / 60 000 = 0.75, back gives 15 000 / 60 000 = 0.25.
        val playback = DesktopPlaybackState(queue = listOf(Track("a", "Blue Tone")), index = 0, durationMs = 60_000, positionMs = 30_000, shuffleEnabled = true, smartShuffle = true)
        // Only the shuffle and skip buttons are shown; with smart shuffle on, shuffle shows as
        // Smart Shuffle.
        val controls = setOf(PlayerControls.PlaybackControl.SHUFFLE, PlayerControls.PlaybackControl.SKIP_BACK, PlayerControls.PlaybackControl.SKIP_FORWARD)
        val scene = ImageComposeScene(1100, 300) {
            RenleVoDesktopTheme {
                NowPlayingBar(playback, "Blue Tone", 1f, {}, {}, {}, { seeks += it }, {}, {}, {}, onExpand = {}, visibleControls = controls, skipSeconds = 15)
            }
        }
        try {
            scene.await("the Smart Shuffle button shows") { scene.shows("Smart Shuffle") }
            scene.press("Skip Forward")
            scene.press("Skip Back")
            // The skips seek as fractions of the duration, forward first.
            assertEquals(listOf(0.75f, 0.25f), seeks)
        } finally {
            scene.close()
        }
    }

    @Test
    fun upNextShowsAsAFloatingCardOverTheContentOrADockedColumnBesideIt() {
        val tracks = listOf(Track("a", "First"), Track("b", "Second"))
        // The same Up Next content goes through both layouts, each in its own scene.
        for (style in listOf(app.renlevo.desktop.data.LyricsLayout.FLOATING, app.renlevo.desktop.data.LyricsLayout.DOCKED)) {
            // As the window joins them: the content with the floating card over it, then the docked column.
            val upNext: @androidx.compose.runtime.Composable (PanelTab) -> Unit = { UpNextPanel(tracks, 0, { _, _ -> }, onPlayAt = {}, countLabel = "tracks") }
            val scene = ImageComposeScene(1000, 600) {
                RenleVoDesktopTheme {
                    androidx.compose.foundation.layout.Row(androidx.compose.ui.Modifier.fillMaxSize()) {
                        androidx.compose.foundation.layout.BoxWithConstraints(androidx.compose.ui.Modifier.weight(1f).fillMaxHeight()) {
                            Box(androidx.compose.ui.Modifier.fillMaxSize().testTag("content"))
                            // Which one shows comes from SidebarLayout for the style: the floating
                            // card is drawn inside the content's box, and the docked column sits
                            // beside it in the row.
                            FloatingSidePanelCard(app.renlevo.desktop.SidebarLayout.isFloatingVisible(style, PanelTab.UP_NEXT, false),
                                PanelTab.UP_NEXT, 14.dp, {}, upNext)
                        }
                        app.renlevo.desktop.DockedSidePanelColumn(app.renlevo.desktop.SidebarLayout.isDockedVisible(style, PanelTab.UP_NEXT, false), PanelTab.UP_NEXT, upNext)
                    }
                }
            }
            try {
                scene.await("Up Next shows") { scene.shows("Second") }
                // Collects the bounds of every node carrying the given test tag.
                fun tagged(tag: String) = scene.nodes().filter { it.config.getOrNull(SemanticsProperties.TestTag) == tag }.map { it.boundsInRoot }
                val content = tagged("content").single()
                val row = scene.nodes().first { "Second" in it.names() }.boundsInRoot
                if (style == app.renlevo.desktop.data.LyricsLayout.FLOATING) {
                    assertEquals(1, tagged("floating-side-panel").size)
                    // Floating: the content keeps the full 1000 px width and the card's row starts
                    // left of the content's right edge, so the card overlaps it.
                    assertEquals(1000f, content.width)
                    assertTrue(row.left < content.right, "the card lies over the content")
                } else {
                    assertEquals(1, tagged("docked-side-panel").size)
                    // Docked: the content shrinks below 1000 px and the row starts at or past the
                    // content's right edge.
                    assertTrue(content.width < 1000f && row.left >= content.right, "the column makes room: $content, $row")
                }
            } finally {
                scene.close()
            }
        }
    }
}
