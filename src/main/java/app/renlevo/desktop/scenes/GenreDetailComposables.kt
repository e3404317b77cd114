package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Composable lambdas used by the genre detail scene.
internal object GenreDetailComposables {

    /**
     * Decorative note icon for the genre songs grid.
     */
    val noteIconLambda: @Composable (String, Modifier) -> Unit =
        { _, modifier -> LibraryArtworkFallback(Icons.Filled.MusicNote, modifier) }

    /**
     * Renders LoadingSpinner with its default arguments in every grid item slot that receives
     * this lambda.
     */
    val loadingLambda: @Composable LazyGridItemScope.() -> Unit =
        { LoadingSpinner() }
}
