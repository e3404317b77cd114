package app.renlevo.desktop.scenes

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.renlevo.android.model.Album
import app.renlevo.android.model.Track
import app.renlevo.desktop.RenleVoDesktopTheme
import kotlin.test.Test
import kotlin.test.assertEquals

/** The album page's songs table marks the popular songs (the view model's `popularTrackIds`, as the page provides them) with a flame. */
class PopularFlameTest {
    @Test
    fun onlyThePopularSongsRowShowsTheFlame() {
        val tracks = listOf(Track(id = "a", title = "Slack Water"), Track(id = "b", title = "Undertow"), Track(id = "c", title = "Moon Pull"))
        val scene = ImageComposeScene(1000, 600) {
            RenleVoDesktopTheme {
                CompositionLocalProvider(LocalTagSet provides setOf("b")) {
                    AlbumPage(Album("low", "Low Tide"), tracks, null, { _, _ -> }, {}, {}, {}, false, {}, onArtistClick = null)
                }
            }
        }
        try {
            scene.render()
            val rows = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
            val flames = rows.filter { "Popular" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            assertEquals(1, flames.size)
            // The flame is in Undertow's row: the title beside it is the popular song's.
            val undertow = rows.single { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Undertow" } == true }
            assertEquals(undertow.boundsInRoot.center.y, flames.single().boundsInRoot.center.y, 2f)
        } finally {
            scene.close()
        }
    }
}
