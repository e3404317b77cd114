/*
 * Holds composable lambdas as object values for Box, Column and lazy-item slots, and both Box
 * lambdas draw nothing.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.renlevo.desktop.AppTypography

object HomeSceneComposables {
    val emptyBoxContent: @Composable BoxScope.() -> Unit = {
    }

    /**
     * Two single-space lines in title and subtitle styles take up text height without showing any
     * words.
     */
    val spacedTextColumnContent: @Composable ColumnScope.() -> Unit = {
        Text(" ", maxLines = 1, style = homeTitleStyle(AppTypography.title()))
        Text(" ", maxLines = 1, style = homeSubtitleStyle(AppTypography.subtitle()))
    }

    /**
     * The item index is ignored, so every row gets the same placeholder.
     */
    val lazyItemContent: @Composable LazyItemScope.(Int) -> Unit = { _ ->
        albumTilePlaceholder()
    }

    val placeholderBoxContent: @Composable BoxScope.() -> Unit = {
    }
}
