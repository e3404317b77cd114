package app.renlevo.desktop

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.renlevo.android.model.LyricsFontSize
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
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val app = AppController(scope).also(heldForTheRun::add)

    @AfterTest
    fun stop() = scope.cancel()

    /** Opens [page] in the Settings tab, presses the control [pick] finds, and waits until settings.json holds the change. */
    private fun <T> pressOnPage(page: String, read: (DesktopSettings) -> T, pick: (List<SemanticsNode>) -> SemanticsNode): T = runBlocking {
        val before = read(app.settingsStore.state.value)
        val scene = ImageComposeScene(1200, 2400) { RenleVoDesktopTheme { SettingsSceneContent(app, NavDestination.SETTINGS) } }
        val nodes = { scene.render(); scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) } }
        val texts = { n: SemanticsNode -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        try {
            nodes().first { page in texts(it) && it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!.invoke()
            withTimeout(5_000) { while (nodes().none { n -> texts(n).any { it == page } && n.config.getOrNull(SemanticsActions.OnClick) == null }) delay(20) }
            pick(nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }).config[SemanticsActions.OnClick].action!!.invoke()
            // A new start reads settings.json: the change is awaited there.
            withTimeout(5_000) { while (read(SettingsStore().state.value) == before) delay(20) }
            read(SettingsStore().state.value).also { assertNotEquals(before, it) }
        } finally {
            scene.close()
        }
    }

    @Test
    fun lyricsTextSizeOnTheLyricsPageHasItsControl() {
        val size = pressOnPage("Lyrics", { it.lyricsTextSize }) { clickable ->
            clickable.first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == SettingsLabels.valueText(
                SettingValue.TextValue(app.settingsStore.state.value.lyricsTextSize.raw), "p.lySize") } }
        }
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
}
