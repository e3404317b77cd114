package app.renlevo.desktop.scenes

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.renlevo.android.model.Album
import app.renlevo.android.model.Genre
import app.renlevo.android.model.Track
import app.renlevo.desktop.RenleVoDesktopTheme
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A genre's page (the first commit's genre items): its albums, then its songs; a song plays from its row and from its menu. */
class GenrePageSongsTest {
    @Test
    fun aGenresSongsFollowItsAlbumsAndPlayFromTheirRowAndTheirMenu() {
        val songs = listOf(Track("t1", "Coda"), Track("t2", "Night Shift"), Track("t3", "Duty Cycle"))
        val played = mutableListOf<Pair<List<Track>, Int>>()
        val scene = ImageComposeScene(1200, 900) {
            RenleVoDesktopTheme {
                GenreDetailScene(Genre("Electronic", 1, 3), songs, isLoading = false, tracksTitle = "Songs", onPlayAll = {}, onShuffle = {},
                    onPlayTracks = { list, index -> played += list to index }, onRefresh = {}, albums = listOf(Album("a1", "Tide Tables", "Various Artists")),
                    trackActions = { _, play -> listOf(MenuEntry.Item("Play") { play() }) })
            }
        }
        fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
        fun allWithText(text: String) = nodes().filter { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        fun withText(text: String) = allWithText(text).first()
        fun press(at: Offset, time: Long, secondary: Boolean = false) {
            val button = if (secondary) PointerButton.Secondary else PointerButton.Primary
            scene.sendPointerEvent(PointerEventType.Press, at, timeMillis = time, buttons = PointerButtons(isPrimaryPressed = !secondary, isSecondaryPressed = secondary), button = button)
            scene.sendPointerEvent(PointerEventType.Release, at, timeMillis = time + 20, button = button)
            scene.render()
        }
        try {
            scene.render()
            // The heading over the songs (past the header's Songs button) lies under the album.
            assertTrue(allWithText("Songs").last().boundsInRoot.top > withText("Tide Tables").boundsInRoot.bottom)
            // A double click on a song plays the genre's songs from it.
            val nightShift = withText("Night Shift").boundsInRoot.center
            press(nightShift, 1_000)
            press(nightShift, 1_100)
            assertEquals(listOf(songs to 1), played)
            // Its menu's Play does the same for the song under the pointer.
            press(withText("Duty Cycle").boundsInRoot.center, 2_000, secondary = true)
            // (the menu's Play, past the Play button over the songs)
            press(allWithText("Play").last().boundsInRoot.center, 3_000)
            assertEquals(listOf(songs to 1, songs to 2), played)
        } finally {
            scene.close()
        }
    }
}
