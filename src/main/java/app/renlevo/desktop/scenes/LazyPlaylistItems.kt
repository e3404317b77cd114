package app.renlevo.desktop.scenes

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.runtime.internal.rememberComposableLambda
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PathGrouper
import app.renlevo.desktop.DesktopColors

/**
 * Item content for a lazy list of playlists, one card per index.
 */
class LazyPlaylistItems(private val playlists: List<Playlist>, private val selectedIds: Set<String>, private val isSelectable: Boolean, private val query: String, private val onClick: Function1<Playlist, Unit>?, private val onTap: Function1<Playlist, Unit>?, private val onSelect: Function1<Playlist, Unit>?, private val colors: DesktopColors, private val onLongPress: Function1<Playlist, Unit>?, private val onFormat: Function1<String, String>?) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(
        scope: LazyItemScope,
        pi: Int,
        composer: Composer,
        changed: Int
    ) {
        // pi must be a valid index into playlists, or the lookup throws.
        val p = playlists[pi]
        // Selection is by id, so another playlist object with the same id also counts as selected.
        val selected = p.id in selectedIds
        val name = PathGrouper.lowerCase(p.name, isSelectable, query)
        ContextMenuArea(
            items = remember(
                onClick,
                p,
                onTap,
                onSelect,
                selected,
                {
                    // The menu is rebuilt only when a callback, the playlist or its selection
                    // state changes.
                    PlaylistContextMenu(onClick, onTap, onSelect, p, selected)
                },
                composer,
                0,
            ),
            state = null,
            enabled = false,
            content = rememberComposableLambda(
                787777216,
                true,
                PlaylistItemContent(
                    colors,
                    onLongPress,
                    onClick,
                    onTap,
                    p,
                    name,
                    selected,
                    onFormat,
                ),
                composer,
                54,
            ),
            composer,
            3072,
            6,
        )
    }
}
