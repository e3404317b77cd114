package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The String argument is ignored, so every album without artwork gets the same music-note icon.
 */
internal val albumArtworkFallback: @Composable (String?, Modifier) -> Unit = { _, modifier ->
    LibraryArtworkFallback(Icons.Filled.MusicNote, modifier)
}

internal val albumGridLoadingItem: @Composable LazyGridItemScope.() -> Unit = {
    AlbumGridPlaceholder()
}

internal val albumGridEmptyItem: @Composable LazyGridItemScope.() -> Unit = {
    EmptyState("Nothing here yet", "The server returned no albums for this list.")
}

/**
 * Shares the placeholder with the initial loading item, so loading more looks like the first load.
 */
internal val albumGridLoadingMoreItem: @Composable LazyGridItemScope.() -> Unit = {
    AlbumGridPlaceholder()
}

internal val emptyRowContent: @Composable RowScope.() -> Unit = {}
