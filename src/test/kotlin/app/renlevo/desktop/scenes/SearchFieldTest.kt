package app.renlevo.desktop.scenes

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.SemanticsActions
import app.renlevo.android.model.Artist
import app.renlevo.android.model.SearchResults
import app.renlevo.desktop.RenleVoDesktopTheme
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SearchFieldTest {
    @OptIn(InternalComposeUiApi::class)
    private fun ImageComposeScene.escape() {
        sendKeyEvent(KeyEvent(Key.Escape, KeyEventType.KeyDown))
        repeat(5) { render(); Thread.sleep(20) }
    }

    private fun ImageComposeScene.fieldFocused() = semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }
        .any { it.config.getOrNull(SemanticsProperties.Focused) == true }

    @Test
    fun escapeInSearchClearsTheQueryThenLeavesTheField() {
        val query = mutableStateOf("cling")
        val scene = ImageComposeScene(900, 600) {
            RenleVoDesktopTheme {
                SearchScene(
                    query = query.value, onQueryChange = { query.value = it }, results = null, isLoading = false, errorText = null,
                    recents = emptyList(), onRecentClick = {}, onRecentRemove = {}, onClearRecents = {}, onClearQuery = {},
                    onArtistClick = {}, onAlbumClick = {}, onAlbumPlay = {}, onAlbumTracks = { _, _ -> },
                )
            }
        }
        try {
            repeat(10) { scene.render(); Thread.sleep(20) }
            if (!scene.fieldFocused()) {
                scene.sendPointerEvent(PointerEventType.Press, Offset(300f, 36f))
                scene.sendPointerEvent(PointerEventType.Release, Offset(300f, 36f))
                repeat(5) { scene.render(); Thread.sleep(20) }
            }
            assertTrue(scene.fieldFocused())
            scene.escape()
            assertEquals("", query.value)
            assertTrue(scene.fieldFocused())
            scene.escape()
            assertTrue(!scene.fieldFocused())
        } finally {
            scene.close()
        }
    }

    @Test
    fun aFoundArtistsTileKeepsTheSearchAndOpensTheArtist() {
        val artist = Artist("ar1", "Square Circle")
        val events = mutableListOf<String>()
        val scene = ImageComposeScene(900, 600) {
            RenleVoDesktopTheme {
                SearchScene(
                    query = "square", onQueryChange = {}, results = SearchResults(artists = listOf(artist)), isLoading = false, errorText = null,
                    recents = emptyList(), onRecentClick = {}, onRecentRemove = {}, onClearRecents = {}, onClearQuery = {},
                    onArtistClick = { events += "open ${it.id}" }, onAlbumClick = {}, onAlbumPlay = {}, onAlbumTracks = { _, _ -> },
                    onSearchTyped = { events += "keep $it" },
                )
            }
        }
        try {
            repeat(5) { scene.render(); Thread.sleep(20) }
            val tile = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }.first { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Square Circle" } && node.config.getOrNull(SemanticsActions.OnClick) != null
            }
            tile.config[SemanticsActions.OnClick].action!!.invoke()
            assertEquals(listOf("keep square", "open ar1"), events)
        } finally {
            scene.close()
        }
    }
}
