/*
 * These tests render only the station cells that RadioStationLazyItem produces, each inside a
 * LazyRow, and read every clickable node's merged texts as that tile's caption. The first
 * station's caption is the host of its home page. The second station has no home page, so its
 * caption is the host of its stream, without scheme or path. One tile's click action is then
 * invoked directly to check that the callback receives that tile's station.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.renlevo.android.model.RadioStation
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.RenleVoDesktopTheme
import kotlin.test.Test
import kotlin.test.assertEquals

/** Home's Radio Stations shelf: a tile per station, captioned with its name and host; a click on a tile plays that station. */
class HomeRadioShelfTest {
    @Test
    fun aStationTileShowsItsNameAndHostAndAClickSelectsThatStation() {
        val stations = listOf(
            RadioStation("1", "Test FM", "http://127.0.0.1:9/stream", homePageUrl = "http://example.org"),
            RadioStation("2", "Night Air", "http://radio.example.net/live"),
        )
        val selected = mutableListOf<RadioStation>()
        val scene = ImageComposeScene(1000, 400) {
            RenleVoDesktopTheme {
                // One item object serves every cell; renderItem is called with the LazyRow's item
                // scope and the item index.
                val cell = RadioStationLazyItem(stations, DesktopThemeColors.colors, onStationSelected = { selected += it }, coverUrl = null)
                LazyRow { items(stations.size) { cell.renderItem(this, it) } }
            }
        }
        try {
            scene.render()
            // Only clickable nodes are kept, one per tile, in drawing order. The caption and click
            // checks index into this list.
            val tiles = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
                .filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
            val captions = tiles.map { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            // With merged semantics, each tile's node carries its caption lines in order: name,
            // then host.
            assertEquals(listOf(listOf("Test FM", "example.org"), listOf("Night Air", "radio.example.net")), captions)
            // Invokes the second tile's click action directly, with no pointer event.
            tiles[1].config[SemanticsActions.OnClick].action!!.invoke()
            assertEquals(listOf(stations[1]), selected)
        } finally {
            scene.close()
        }
    }
}
