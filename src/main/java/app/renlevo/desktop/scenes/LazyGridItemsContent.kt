/*
 * Called with a grid item scope and an index, it renders that playlist's tile inside a context
 * menu. Opening the tile calls onOpen, Edit Rules writes the playlist into the shared editState,
 * and Delete passes it to onSelect.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.renlevo.android.model.SmartPlaylist

// Grid cell for a smart playlist, with a context menu to edit its rules and, when allowed, delete it.
class LazyGridItemsContent(
    private val items: List<SmartPlaylist>,
    private val onSelect: ((SmartPlaylist) -> Unit)?,
    private val editState: MutableState<SmartPlaylist?>,
    private val onOpen: (SmartPlaylist) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val p = items[index]

        // Remembers a builder lambda rather than a list, so the entries are built when the menu
        // opens and reused until p or onSelect change.
        val menuItems = remember(p, onSelect) {
            {
                buildList {
                    add(ContextMenuItem("Edit Rules") { editState.value = p })
                    // A null onSelect leaves only Edit Rules.
                    if (onSelect != null) {
                        add(ContextMenuItem("Delete") { onSelect(p) })
                    }
                }
            }
        }

        ContextMenuArea(items = menuItems) {
            TileContainer {
                // The click handler is reused until onOpen or p change.
                showActionButton(p.name, remember(onOpen, p) { { onOpen(p) } })
            }
        }
    }

}
