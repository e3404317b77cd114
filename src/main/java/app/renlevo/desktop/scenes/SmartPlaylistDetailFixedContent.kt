package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Composable lambdas used by [SmartPlaylistDetailScene], hoisted into a singleton so they are
 * created once: the tile placeholder icon and the truncation notice item.
 */
internal object SmartPlaylistDetailFixedContent {
    /**
     * The String argument is ignored.
     */
    val musicNotePlaceholder: @Composable (String, Modifier) -> Unit =
        @Composable { _, modifier -> AlbumCardIcon(Icons.Filled.MusicNote, modifier) }

    /**
     * The receiver is LazyItemScope so this can be given directly as a lazy list item that shows
     * the truncation notice.
     */
    val placeholderItem: @Composable LazyItemScope.() -> Unit =
        @Composable { TruncationNotice() }
}
