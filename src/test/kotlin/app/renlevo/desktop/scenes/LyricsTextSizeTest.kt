/*
 * Renders the lyrics panel once per text size in a 400 by 600 offscreen scene and measures the
 * pixel height of the node holding the line "one". Comparing the two heights checks that the size
 * setting reaches the drawn layout, not just the panel's parameters.
 */
package app.renlevo.desktop.scenes

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.renlevo.android.model.HighlightMode
import app.renlevo.android.model.LyricLine
import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.LyricsFontSize
import app.renlevo.android.model.ScrollSpeed
import app.renlevo.desktop.RenleVoDesktopTheme
import kotlin.test.Test
import kotlin.test.assertTrue

/** Settings' lyrics text size governs the lyrics panel's lines (LayoutStyles' sizes). */
class LyricsTextSizeTest {
    /**
     * Builds, renders and closes a fresh scene for each call, so the two measurements share no
     * state.
     */
    private fun lineHeight(size: LyricsFontSize): Float {
        // Unsynced lines with no start times, so nothing is highlighted and both sizes draw the
        // lines alike.
        val lyrics = Lyrics(synced = false, rawLines = listOf(LyricLine(null, "one"), LyricLine(null, "two")))
        val scene = ImageComposeScene(400, 600) {
            // Scroll speed and highlight mode are pinned to their first entries so that only the
            // text size differs between calls.
            RenleVoDesktopTheme { LyricsPanel(lyrics, { 0L }, {}, ScrollSpeed.entries.first(), HighlightMode.entries.first(), textSize = size) }
        }
        try {
            scene.render()
            return scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
                .first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "one" } }.size.height.toFloat()
        } finally {
            scene.close()
        }
    }

    @Test
    fun aLargerTextSizeDrawsLargerLines() {
        // Large must come out strictly taller than small, measured in pixels.
        assertTrue(lineHeight(LyricsFontSize.LARGE) > lineHeight(LyricsFontSize.SMALL))
    }
}
