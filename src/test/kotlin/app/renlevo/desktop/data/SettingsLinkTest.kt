/*
 * Exports a link from a SettingsViewModel over one folder with only the appearance and playback
 * sections, then loads it into a view model over a second folder. Loading yields a Review in
 * detail. sync applies it and reports Applied(3), matching the three fields changed in those
 * sections. refresh returns detail to null, and only then does a fresh store read the result,
 * where the untouched services field keeps its default.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.ApplyResult
import app.renlevo.android.model.Bitrate
import app.renlevo.android.model.SettingsSection
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/** A settings link exported on one desktop and applied on another, through settings.json. */
class SettingsLinkTest {
    @TempDir
    lateinit var from: Path

    @TempDir
    lateinit var to: Path

    @Test
    fun aSettingsLinkCarriesTheChosenSectionsToAnotherDesktop() = runBlocking {
        val source = SettingsStore(from)
        source.update {
            it.copy(
                appearance = ThemeMode.LIGHT,
                quality = it.quality.copy(metered = Bitrate.OPUS_96, remote = Bitrate.MP3_128),
                showTopTags = false,
            )
        }
        // The runBlocking scope becomes the view model's scope, so any coroutines it launches
        // there must end before the test returns.
        val link = SettingsViewModel(source, this).export(setOf(SettingsSection.APPEARANCE, SettingsSection.PLAYBACK))

        val target = SettingsViewModel(SettingsStore(to), this)
        target.loadDetail(link)
        assertIs<ApplyResult.Review>(target.detail.first { it != null })
        target.sync()
        assertEquals(ApplyResult.Applied(3), target.detail.first { it is ApplyResult.Applied })
        target.refresh()
        target.detail.first { it == null }

        val applied = SettingsStore(to).settings
        assertEquals(ThemeMode.LIGHT, applied.appearance)
        assertEquals(Bitrate.OPUS_96, applied.quality.metered)
        assertEquals(Bitrate.MP3_128, applied.quality.remote)
        // The services section was not in the link.
        assertEquals(true, applied.showTopTags)
        assertFalse(target.loading.value)
    }
}
