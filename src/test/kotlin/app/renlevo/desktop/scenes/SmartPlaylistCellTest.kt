/*
 * Renders the Playlists scene with one smart playlist and exercises its grid cell in two ways.
 * First it invokes the cell's semantic click, then it opens the context menu with real
 * secondary-button pointer events and presses Delete. The onOpenSmart and onDeleteSmart callbacks
 * append to lists, and the test asserts each received the same SmartPlaylist exactly once.
 */
package app.renlevo.desktop.scenes

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.renlevo.android.model.SmartPlaylist
import app.renlevo.desktop.RenleVoDesktopTheme
import kotlin.test.Test
import kotlin.test.assertEquals

/** The Playlists grid's smart playlist cell: a click opens its page, its menu's Delete removes it. */
class SmartPlaylistCellTest {
    @Test
    fun aSmartPlaylistCellOpensItsPageAndItsMenuDeletesIt() {
        val smart = SmartPlaylist("s1", "Calm Picks")
        val opened = mutableListOf<SmartPlaylist>()
        val deleted = mutableListOf<SmartPlaylist>()
        val scene = ImageComposeScene(900, 600) {
            RenleVoDesktopTheme {
                PlaylistsScene(emptyList(), isLoading = false, onOpen = {}, onPlay = {}, onCreate = {}, smartPlaylists = listOf(smart),
                    onOpenSmart = { opened += it }, onDeleteSmart = { deleted += it })
            }
        }
        // The merged tree is read again on each call, so lookups after a render see the menu's new
        // nodes.
        fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
        fun withText(text: String) = nodes().first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        try {
            scene.render()
            // The tile is the first clickable node whose bounds contain the centre of the "Calm
            // Picks" label. This finds the clickable container around the label rather than the
            // label itself.
            val tile = nodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null && it.boundsInRoot.contains(withText("Calm Picks").boundsInRoot.center) }
            tile.config[SemanticsActions.OnClick].action!!.invoke()
            assertEquals(listOf(smart), opened)
            // The secondary click lands on the same tile whose semantic click was just checked.
            val at = tile.boundsInRoot.center
            scene.sendPointerEvent(PointerEventType.Press, at, buttons = PointerButtons(isSecondaryPressed = true), button = PointerButton.Secondary)
            scene.sendPointerEvent(PointerEventType.Release, at, button = PointerButton.Secondary)
            scene.render()
            val delete = withText("Delete")
            // Delete is pressed with pointer events at its centre, so the menu item's real input
            // handling is exercised, not only its semantics action.
            scene.sendPointerEvent(PointerEventType.Press, delete.boundsInRoot.center)
            scene.sendPointerEvent(PointerEventType.Release, delete.boundsInRoot.center)
            scene.render()
            // The deleted list holding only the one playlist also shows that opening the menu did
            // not call onDeleteSmart.
            assertEquals(listOf(smart), deleted)
        } finally {
            scene.close()
        }
    }
}
