package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.runtime.Composable

object GenresSceneComposables {
    /**
     * The index is discarded, so every grid cell shows the same skeleton tile.
     */
    val gridItemContent: @Composable LazyGridItemScope.(Int) -> Unit = { _ ->
        GenreSkeletonTile()
    }

    /**
     * Offers no retry: actionLabel is null and onAction does nothing.
     */
    val noGenresContent: @Composable LazyGridItemScope.() -> Unit = {
        StateMessage(
            icon = Icons.Filled.Category,
            title = "No genres",
            detail = "Your server hasn't returned any genre metadata.",
            actionLabel = null,
            onAction = {},
        )
    }
}
