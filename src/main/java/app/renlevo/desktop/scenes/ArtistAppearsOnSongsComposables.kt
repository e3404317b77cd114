/*
 * Keeps composable lambdas as object fields so callers can pass the same instances: a music-note
 * artwork fallback and a lazy-list item showing a loading spinner.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Composable lambdas used by the artist "appears on" songs scene.
internal object ArtistAppearsOnSongsComposables {

    /**
     * Ignores the string argument; only the modifier reaches the fallback.
     */
    val noteIconLambda: @Composable (String, Modifier) -> Unit =
        { _, modifier -> LibraryArtworkFallback(Icons.Filled.MusicNote, modifier) }

    val itemLambda: @Composable LazyItemScope.() -> Unit =
        { LoadingSpinner() }
}
