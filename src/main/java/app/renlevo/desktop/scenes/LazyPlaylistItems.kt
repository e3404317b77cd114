/*
 * Draws the playlist at one index as a card inside a context-menu area, marking it selected when
 * its id is in the selected set.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PathGrouper
import app.renlevo.desktop.DesktopColors

class LazyPlaylistItems(private val playlists: List<Playlist>, private val selectedIds: Set<String>, private val isSelectable: Boolean, private val query: String, private val onClick: Function1<Playlist, Unit>?, private val onTap: Function1<Playlist, Unit>?, private val onSelect: Function1<Playlist, Unit>?, private val colors: DesktopColors, private val onLongPress: Function1<Playlist, Unit>?, private val onFormat: Function1<String, String>?) {

    @Composable
    fun content(pi: Int) {
        // An index outside the list throws.
        val p = playlists[pi]
        val selected = p.id in selectedIds
        val name = PathGrouper.lastSegmentIf(p.name, isSelectable, query)
        // The menu items are remembered, so they are rebuilt only when a callback, the playlist or
        // its selection flag changes.
        ContextMenuArea(
            items = remember(onClick, p, onTap, onSelect, selected) { PlaylistContextMenu(onClick, onTap, onSelect, p, selected) },
        ) {
            PlaylistItemContent(colors, onLongPress, onClick, onTap, p, name, selected, onFormat).draw()
        }
    }
}
