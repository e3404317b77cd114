/*
 * Provides composable lambdas for the artists scene: a microphone artwork fallback that ignores
 * its string argument, and a lazy-grid item with a loading spinner.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Composable lambdas used by the artists scene.
internal object ArtistsComposables {

    val micIconLambda: @Composable (String, Modifier) -> Unit =
        { _, modifier -> LibraryArtworkFallback(Icons.Filled.Mic, modifier) }

    /**
     * Unlike the other scenes' spinner items, this one turns animation off.
     */
    val gridItemLambda: @Composable LazyGridItemScope.() -> Unit =
        { LoadingSpinner(animated = false) }
}
