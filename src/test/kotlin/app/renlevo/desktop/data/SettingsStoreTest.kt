/*
 * Writes many settings through one SettingsStore and reads them back through a new store over the
 * same folder, so every value makes a round trip through settings.json. The pinned list goes in
 * with a repeat and comes back without it, in first-seen order: p1, p2, p1 becomes p1, p2.
 * karaokeChosen reads true after setMode(AUTO). A second case shows that a file that does not
 * parse as JSON gives a default DesktopSettings instead of an error.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.Bitrate
import app.renlevo.android.model.CoverShape
import app.renlevo.android.model.HighlightMode
import app.renlevo.android.model.PauseFadeSettings
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir

class SettingsStoreTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun settingsSurviveARestartThroughSettingsJson() = runTest {
        val store = SettingsStore(dir)
        assertTrue(store.update {
            it.copy(
                appearance = ThemeMode.LIGHT,
                quality = it.quality.copy(metered = Bitrate.MP3_128, remote = Bitrate.OPUS_96),
                playback = it.playback.copy(songPathStops = 7),
                pauseFade = PauseFadeSettings(isEnabled = true, durationSeconds = 1.5),
                pinnedPlaylistIds = listOf("p1", "p2", "p1"),
                defaultSidePanel = PanelMode.LYRICS,
                excludePodcast = true,
                pingCount = 3,
                fixedColumnWidthDp = 120,
                flagSuggestionThreshold = 0.8f,
                artistPageArtworkTreatment = CoverShape.FILLED,
            )
        })
        assertTrue(store.setMode(HighlightMode.AUTO))

        val again = SettingsStore(dir).settings
        assertEquals(ThemeMode.LIGHT, again.appearance)
        assertEquals(Bitrate.MP3_128, again.quality.metered)
        assertEquals(Bitrate.OPUS_96, again.quality.remote)
        assertEquals(7, again.playback.songPathStops)
        assertEquals(PauseFadeSettings(isEnabled = true, durationSeconds = 1.5), again.pauseFade)
        assertEquals(listOf("p1", "p2"), again.pinnedPlaylistIds)
        assertEquals(PanelMode.LYRICS, again.defaultSidePanel)
        // pingExcluded was never set in the copy and reads back false, beside the excludePodcast
        // that was set.
        assertEquals(listOf(true, false), listOf(again.excludePodcast, again.pingExcluded))
        assertEquals(listOf(3, 120), listOf(again.pingCount, again.fixedColumnWidthDp))
        // Float equality is exact here, so 0.8f must come back as the very same float.
        assertEquals(0.8f, again.flagSuggestionThreshold)
        assertEquals(CoverShape.FILLED, again.artistPageArtworkTreatment)
        assertTrue(again.karaokeChosen)
    }

    @Test
    fun anUnreadableFileGivesTheDefaults() {
        // The file is written before any store exists, so the constructor's first read meets the
        // unparsable text.
        Files.writeString(dir.resolve("settings.json"), "{ not json")
        assertEquals(DesktopSettings(), SettingsStore(dir).settings)
    }
}
