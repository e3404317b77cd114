/*
 * Checks that SettingsCatalog search and entriesFor keep each FormFactor to its own entries, and
 * that the filled flag decides whether filled-only entries appear.
 */
package app.renlevo.android.model.settings

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SettingsCatalogTest {
    private fun titles(query: String, formFactor: FormFactor, filled: Boolean = true) =
        SettingsCatalog.search(query, formFactor, filled).map { it.title }

    @Test
    fun searchKeepsEachFormFactorToItsOwnEntries() {
        // Only titles starting with Stream are compared: desktop has one quality entry, and the
        // phone has one per network.
        assertEquals(listOf("Stream quality"), titles("stream quality", FormFactor.DESKTOP).filter { it.startsWith("Stream") })
        assertEquals(listOf("Stream quality on WiFi", "Stream quality on cellular"), titles("stream quality", FormFactor.PHONE).filter { it.startsWith("Stream") })
        assertTrue(titles("fade gradient", FormFactor.PHONE).contains("Fade the cover into the page"))
        // The cover fade entry appears on the phone only when filled is true, and never on
        // desktop.
        assertTrue(titles("fade gradient", FormFactor.PHONE, filled = false).none { it == "Fade the cover into the page" })
        assertTrue(titles("fade gradient", FormFactor.DESKTOP).isEmpty())
        assertEquals(emptyList(), titles("  ", FormFactor.DESKTOP))
    }

    @Test
    fun everyEntryThatShowsLivesOnAScreenOfThatFormFactor() {
        for (formFactor in FormFactor.entries) {
            val entries = SettingsCatalog.entriesFor(formFactor, includeFilledOnly = true)
            // An entry shows only where its section is available and, when onlyOn is set, only on
            // that form factor.
            assertTrue(entries.all { it.section.isAvailableOn(formFactor) && (it.onlyOn ?: formFactor) == formFactor })
        }
        // A label function can be passed, and the upper-case PLAYBACK still matches.
        assertTrue(SettingsCatalog.search("PLAYBACK bitrate", FormFactor.DESKTOP, label = { it.name }).isNotEmpty())
    }
}
