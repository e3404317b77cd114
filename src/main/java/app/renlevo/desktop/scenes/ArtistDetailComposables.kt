/*
 * Collects composable lambdas for the artist detail scene: an icon slot that draws nothing,
 * microphone and music-note artwork fallbacks, a grid item with a spinner, and a grid item showing
 * an empty-library message when no artist matches.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Composable lambdas used by the artist detail scene.
internal object ArtistDetailComposables {

    /**
     * Draws nothing for either argument, so the icon slot stays blank.
     */
    val emptyIconLambda: @Composable (String, Modifier) -> Unit = { _, _ -> }

    val micIconLambda: @Composable (String, Modifier) -> Unit =
        { _, modifier -> LibraryArtworkFallback(Icons.Filled.Mic, modifier) }

    val noteIconLambda: @Composable (String, Modifier) -> Unit =
        { _, modifier -> LibraryArtworkFallback(Icons.Filled.MusicNote, modifier) }

    val gridItemLambda: @Composable LazyGridItemScope.() -> Unit =
        { LoadingSpinner() }

    /**
     * Its LazyGridItemScope receiver means it is placed as lazy-grid item content.
     */
    val notFoundLambda: @Composable LazyGridItemScope.() -> Unit =
        {
            showLibraryEmpty(
                title = "Artist not found",
                message = "The server has no artist with that id.",
            )
        }
}
