/*
 * Holds fixed composable lambdas for the songs list: an artwork fallback, loading and footer
 * spinners, and an empty-library message. Because they are fields of an object, each lambda is
 * created once and shared by every caller.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object SongsSceneFixedContent {

    /**
     * Ignores its String argument and always draws the music-note fallback with the caller's
     * modifier.
     */
    val musicNoteLambda: @Composable (String, Modifier) -> Unit =
        @Composable { _, modifier -> LibraryArtworkFallback(Icons.Filled.MusicNote, modifier) }

    val loadingLambda: @Composable (LazyItemScope) -> Unit =
        @Composable { LoadingSpinner() }

    val footerLambda: @Composable (LazyItemScope) -> Unit =
        @Composable { LoadingSpinner() }

    val noSongsLambda: @Composable (LazyItemScope) -> Unit =
        @Composable { showLibraryEmpty("No songs", "The server returned no songs.") }
}
