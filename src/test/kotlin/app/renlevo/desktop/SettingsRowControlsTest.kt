/*
 * Drives the desktop Settings scene headlessly to check that each row's control writes its setting
 * to settings.json. Each test renders SettingsSceneContent into an ImageComposeScene and finds
 * semantics nodes by their text, their switch state or their nearness to a row title. It then
 * invokes their click or set-text actions. onPage opens the named page, runs the action, then
 * polls a freshly built SettingsStore until the read field differs from its value before. Every
 * test writes its field back afterwards through app.settingsStore.update, so the next run starts
 * from the values these assertions assume.
 */
package app.renlevo.desktop

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.renlevo.android.model.LibrarySelection
import app.renlevo.android.model.LyricsFontSize
import app.renlevo.android.model.MusicFolder
import app.renlevo.android.model.PlayerControls
import app.renlevo.android.model.ScrobbleBackend
import app.renlevo.android.model.SettingValue
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.data.SettingsStore
import app.renlevo.desktop.scenes.SettingsLabels
import app.renlevo.desktop.player.heldForTheRun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

/** Settings rows that had a label and no control: each control now writes its setting, which a new start reads back. */
class SettingsRowControlsTest {
    /**
     * SupervisorJob keeps one failed child from cancelling the others; stop cancels the whole
     * scope after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val app = AppController(scope).also(heldForTheRun::add)

    @AfterTest
    fun stop() = scope.cancel()

    /**
     * Gives the strings of a node's Text property, or an empty list when the node has none.
     */
    private val texts = { n: SemanticsNode -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    /**
     * Throws if the node has no OnClick action at all, and also if the action it carries is null.
     */
    private fun SemanticsNode.press() = config[SemanticsActions.OnClick].action!!.invoke()
    private fun List<SemanticsNode>.clickable() = filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
    /**
     * A switch here is any clickable node that also carries a ToggleableState.
     */
    private fun List<SemanticsNode>.switches() = clickable().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
    /** Of [these], the one on the row titled [title]. */
    private fun List<SemanticsNode>.beside(title: String, these: List<SemanticsNode>) =
        first { title in texts(it) }.boundsInRoot.center.y.let { y -> these.minBy { kotlin.math.abs(it.boundsInRoot.center.y - y) } }

    /** Opens [page] in the Settings tab, runs [act] on its nodes, and waits until settings.json holds the change. */
    private fun <T> onPage(page: String, read: (DesktopSettings) -> T, act: (() -> List<SemanticsNode>) -> Unit): T = runBlocking {
        // Read from the in-memory store before anything is pressed, so the later comparison sees
        // only this call's change.
        val before = read(app.settingsStore.state.value)
        val scene = ImageComposeScene(1200, 6000) { RenleVoDesktopTheme { SettingsSceneContent(app, NavDestination.SETTINGS) } }
        // Renders again before each collection, so every call sees the state after the last
        // action; passing true asks for the merged tree, where a row's label text sits on its
        // clickable node.
        val nodes = { scene.render(); scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) } }
        try {
            // The first clickable node carrying the page name is its navigation entry.
            nodes().first { page in texts(it) && it.config.getOrNull(SemanticsActions.OnClick) != null }.press()
            // Waits up to 5 s for a node reading exactly the page name with no click action, which
            // only shows once the page is open.
            withTimeout(5_000) { while (nodes().none { n -> texts(n).any { it == page } && n.config.getOrNull(SemanticsActions.OnClick) == null }) delay(20) }
            act(nodes)
            // A new start reads settings.json: the change is awaited there.
            withTimeout(5_000) { while (read(SettingsStore().state.value) == before) delay(20) }
            // Returns the value read back from disk, not the in-memory one.
            read(SettingsStore().state.value).also { assertNotEquals(before, it) }
        } finally {
            // Closing in finally frees the scene even when a wait or an assertion fails.
            scene.close()
        }
    }

    /**
     * Presses exactly one node, chosen by pick from the clickable nodes only.
     */
    private fun <T> pressOnPage(page: String, read: (DesktopSettings) -> T, pick: (List<SemanticsNode>) -> SemanticsNode): T =
        onPage(page, read) { nodes -> pick(nodes().clickable()).press() }

    @Test
    fun lyricsTextSizeOnTheLyricsPageHasItsControl() {
        // Picks the button whose text is the current lyrics size formatted by
        // SettingsLabels.valueText; pressing it moves the size on.
        val size = pressOnPage("Lyrics", { it.lyricsTextSize }) { clickable ->
            clickable.first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == SettingsLabels.valueText(
                SettingValue.TextValue(app.settingsStore.state.value.lyricsTextSize.raw), "p.lySize") } }
        }
        // The value read back from disk must match the in-memory state.
        assertEquals(size, app.settingsStore.state.value.lyricsTextSize)
        runBlocking { app.settingsStore.update { it.copy(lyricsTextSize = LyricsFontSize.DEFAULT) } }
    }

    @Test
    fun rockboxAutomaticSyncOnTheRockboxPageHasItsSwitch() {
        val was = app.settingsStore.state.value.rockboxAutoSync
        // The page's first switch is Automatic Sync's; sync requests read it (AppController.rockboxSyncRequest).
        pressOnPage("Rockbox", { it.rockboxAutoSync }) { clickable -> clickable.filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }.minBy { it.boundsInRoot.top } }
        runBlocking { app.settingsStore.update { it.copy(rockboxAutoSync = was) } }
    }

    @Test
    fun aRowsOwnSwitchWritesItsFieldAndMyPlayCountSourceShowsItsLabel() {
        // Track artwork on radio: the station's song cover follows it (AppController's radioArtwork).
        val was = app.settingsStore.state.value.radioTrackArtwork
        // One press of the row's switch must store the opposite of the earlier value.
        assertEquals(!was, onPage("Now Playing", { it.radioTrackArtwork }) { nodes ->
            assertEquals(listOf("Last.fm"), texts(nodes().let { it.beside("My play count from", it.clickable()) }))
            nodes().let { it.beside("Track artwork on radio", it.switches()) }.press()
        })
        runBlocking { app.settingsStore.update { it.copy(radioTrackArtwork = was) } }
    }

    @Test
    fun aValueButtonMovesToTheNextValue() {
        // Popular songs: the album page's flames ask the source it names (loadPopularTracks).
        assertEquals(ScrobbleBackend.LAST_FM, onPage("Artist Display", { it.popularTrackSource }) { nodes -> nodes().let { it.beside("Popular songs", it.clickable()) }.press() })
        runBlocking { app.settingsStore.update { it.copy(popularTrackSource = ScrobbleBackend.default) } }
    }

    @Test
    fun aStepperTakesTheNextStep() {
        // Text size: the window's text follows it (DesktopTextScaleRoot).
        runBlocking { app.settingsStore.update { it.copy(textSizePercent = 100) } }
        assertEquals(115, onPage("Appearance", { it.textSizePercent }) { nodes -> nodes().let { it.beside("Text size", it.filter { n -> texts(n) == listOf("+") }) }.press() })
        runBlocking { app.settingsStore.update { it.copy(textSizePercent = 100) } }
    }

    @Test
    fun theAccentColorIsTyped() {
        // The text is typed as "#3a7bd5" and stored as "3A7BD5": the leading # is dropped and the
        // letters are upper-cased.
        assertEquals("3A7BD5", onPage("Appearance", { it.accentHex }) { nodes ->
            nodes().let { n -> n.beside("Accent Color", n.filter { it.config.getOrNull(SemanticsActions.SetText) != null }) }
                .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("#3a7bd5"))
        })
        runBlocking { app.settingsStore.update { it.copy(accentHex = null) } }
    }

    @Test
    fun theSidebarTabsMoveAndHideThroughTheirWriters() {
        // Pressing Move Down beside Artists swaps it with the tab below, so the library tabs then
        // start with COMPOSERS and then ARTISTS.
        val order = onPage("Sidebar", { it.sidebarOrder }) { nodes -> nodes().let { n -> n.beside("Artists", n.filter { texts(it) == listOf("Move Down") }) }.press() }
        assertEquals(listOf(NavDestination.COMPOSERS, NavDestination.ARTISTS), NavigationTabs.libraryTabs(order).take(2))
        // Switching off the Albums row stores its destination by the name "ALBUMS".
        assertEquals(listOf("ALBUMS"), onPage("Sidebar", { it.hiddenDestinations }) { nodes -> nodes().let { it.beside("Albums", it.switches()) }.press() })
        runBlocking { app.settingsStore.update { it.copy(sidebarOrder = emptyList(), hiddenDestinations = emptyList()) } }
    }

    @Test
    fun aPlayerButtonIsSwitchedOff() {
        // The check mark marks Shuffle as shown; pressing it leaves only REPEAT and AUTOMIX.
        val shown = onPage("Now Playing", { it.barButtons }) { nodes -> nodes().clickable().first { texts(it) == listOf("✓ Shuffle") }.press() }
        assertEquals(setOf(PlayerControls.PlaybackControl.REPEAT, PlayerControls.PlaybackControl.AUTOMIX), shown)
        runBlocking { app.settingsStore.update { it.copy(barButtonsRaw = null) } }
    }

    @Test
    fun theLibrariesChosenAreKeptAndScopeTheRequests() {
        // The two folders are set directly on librarySelection, so the chooser has entries without
        // a server.
        app.librarySelection.value = LibrarySelection(available = listOf(MusicFolder("1", "Tide Tables"), MusicFolder("2", "Archive")))
        assertEquals(listOf("2"), onPage("Server", { it.selectedLibraryIds }) { nodes ->
            nodes().clickable().first { texts(it) == listOf("Choose Libraries…") }.press()
            nodes().clickable().first { "Archive" in texts(it) }.press()
        })
        // musicFolderIds gives the stored choice, which requests use as their library scope.
        assertEquals(listOf("2"), app.musicFolderIds())
        runBlocking { app.settingsStore.update { it.copy(selectedLibraryIds = emptyList()) } }
    }
}
