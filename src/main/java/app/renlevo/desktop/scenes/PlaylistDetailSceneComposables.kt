/*
 * Supplies two playlist composable lambdas, an icon slot and an empty-list lazy item, and both use
 * the PlaylistPlay icon.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object PlaylistDetailSceneComposables {
    /**
     * The name argument is never read, so every playlist gets the same icon, even when the name is
     * null.
     */
    val playlistIconContent: @Composable (String?, Modifier) -> Unit = { name, modifier ->
        PlaylistIcon(Icons.Filled.PlaylistPlay, modifier)
    }

    val emptyPlaylistContent: @Composable LazyItemScope.() -> Unit = {
        PlaylistEmptyMessage(
            icon = Icons.Filled.PlaylistPlay,
            title = "No songs yet",
            detail = "Add songs from an album, an artist or a search to fill this up.",
            actionLabel = null,
            onAction = {},
        )
    }
}
