/*
 * Grid item lambda ignores its scope and index and draws a GenreSkeletonTile in every cell.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

object AlbumTagFixedContent {
    val tagGridItemLambda: @Composable (scope: LazyGridItemScope, index: Int) -> Unit =
        { _, _ -> GenreSkeletonTile() }
}
