/*
 * Holds composable lambdas for an album detail screen as fixed vals. Each one is created once when
 * the object initializes, so every caller gets the same instance.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens

object AlbumDetailFixedContent {

    /**
     * Accepts a title and a modifier but ignores both and draws nothing.
     */
    val emptyTitledLambda: @Composable (title: String?, modifier: Modifier) -> Unit = { _, _ -> }

    /**
     * Ignores the title and passes only the modifier to LibraryArtworkFallback with the music-note
     * icon.
     */
    val musicNoteIconLambda: @Composable (title: String?, modifier: Modifier) -> Unit = { _, modifier ->
        LibraryArtworkFallback(Icons.Filled.MusicNote, modifier)
    }

    /**
     * The 18 dp icon sits centred in a 28 dp box, leaving 5 dp on each side; its tint is read from
     * DesktopThemeColors.current at composition.
     */
    val moreOptionsLambda: @Composable () -> Unit = {
        Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
            Icon(
                Icons.Filled.MoreHoriz,
                contentDescription = "More options",
                modifier = Modifier.size(18.dp),
                tint = DesktopThemeColors.current.iconTint,
            )
        }
    }

    val listPlaceholderLambda: @Composable LazyItemScope.() -> Unit = {
        LoadingSpinner()
    }

    /**
     * Fixed message for an album id that matched nothing on the server.
     */
    val albumNotFoundLambda: @Composable LazyItemScope.() -> Unit = {
        showLibraryEmpty("Album not found", "The server has no album with that id.")
    }

    /**
     * Top and bottom spacers are separate lambdas with the same Dimens.listSpacing height.
     */
    val topSpacerLambda: @Composable LazyItemScope.() -> Unit = {
        Box(Modifier.height(Dimens.listSpacing))
    }

    val bottomSpacerLambda: @Composable LazyItemScope.() -> Unit = {
        Box(Modifier.height(Dimens.listSpacing))
    }
}
