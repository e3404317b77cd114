package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Shared `@Composable` lambdas used by the artist All-Songs scene.
 */
internal object ArtistAllSongsPlaceholders {

    /** Artwork fallback showing a music-note icon; the string argument is ignored. */
    val musicNoteIconLambda:
        @Composable
        (String, Modifier) -> Unit =
        { _, modifier ->
            LibraryArtworkFallback(icon = Icons.Filled.MusicNote, modifier = modifier)
        }

    /** All-Songs loading placeholder. */
    val loadingLambda: @Composable (LazyItemScope) -> Unit = {
        LoadingSpinner()
    }

    /** All-Songs "No songs" empty-state placeholder. */
    val noSongsLambda:
        @Composable
        (LazyItemScope) -> Unit =
        {
            showLibraryEmpty(
                title = "No songs",
                message = "This artist has no songs on the server.",
            )
        }
}
