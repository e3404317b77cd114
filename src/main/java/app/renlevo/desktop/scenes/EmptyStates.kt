/*
 * Supplies ready-made composable lambdas for album grids: a music-note artwork fallback, spinners
 * for the first load and for loading more, an empty-list message, and a blank row slot. The empty
 * message is drawn by showLibraryEmpty, which stacks a centered title over a secondary-colored
 * explanation.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens

/**
 * The string argument is ignored, so every album gets the same note icon whatever it holds.
 */
internal val albumArtworkFallback: @Composable (String?, Modifier) -> Unit = { _, modifier ->
    LibraryArtworkFallback(Icons.Filled.MusicNote, modifier)
}

internal val albumGridLoadingItem: @Composable LazyGridItemScope.() -> Unit = {
    LoadingSpinner()
}

/**
 * The fixed text speaks of albums, so it only fits album lists.
 */
internal val albumGridEmptyItem: @Composable LazyGridItemScope.() -> Unit = {
    showLibraryEmpty("Nothing here yet", "The server returned no albums for this list.")
}

/**
 * Renders the same spinner as albumGridLoadingItem.
 */
internal val albumGridLoadingMoreItem: @Composable LazyGridItemScope.() -> Unit = {
    LoadingSpinner()
}

/**
 * Draws nothing, for a RowScope slot that must stay blank.
 */
internal val emptyRowContent: @Composable RowScope.() -> Unit = {}

/** A library list with nothing to show: a title over the line that says why. */
@Composable
fun showLibraryEmpty(title: String, message: String) {
    val colors = DesktopThemeColors.current
    // Full width plus centered alignment keeps both lines centered whatever their length.
    Column(
        Modifier.fillMaxWidth().padding(Dimens.large),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Dimens.spacingS),
    ) {
        Text(title, color = colors.textPrimary, style = AppTypography.title())
        Text(message, color = colors.textSecondary, style = AppTypography.body)
    }
}
