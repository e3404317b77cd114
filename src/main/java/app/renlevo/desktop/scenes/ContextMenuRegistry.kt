/*
 * Collects menu entries keyed by song menu action or by name, then orders them for one screen
 * through a song menu layout. Entries must be added before buildItems, which passes the filled
 * keys to the layout and expands each returned item into its stored entries.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.ContextMenuType
import app.renlevo.android.model.SongMenuAction
import app.renlevo.android.model.SongMenuItem
import app.renlevo.android.model.SongMenuLayout

class ContextMenuRegistry {
    private val actionItems = mutableMapOf<SongMenuAction, MutableList<MenuEntry>>()
    private val extraItems = mutableMapOf<String, MutableList<MenuEntry>>()

    /**
     * Null entries are dropped, and repeated calls for one action append, so its entries appear
     * together in insertion order.
     */
    fun addItem(action: SongMenuAction, item: MenuEntry?) {
        if (item != null) {
            actionItems.getOrPut(action) { mutableListOf() }.add(item)
        }
    }

    fun addNamedItem(name: String, item: MenuEntry?) {
        if (item != null) {
            extraItems.getOrPut(name) { mutableListOf() }.add(item)
        }
    }

    fun buildItems(screen: ContextMenuType, layout: SongMenuLayout = SongMenuLayoutState.filter): List<MenuEntry> {
        val layoutItems = layout.buildItems(screen, actionItems.keys, extraItems.keys)
        val result = mutableListOf<MenuEntry>()
        for (item in layoutItems) {
            when (item) {
                is SongMenuItem.Action -> actionItems[item.action]?.let { result.addAll(it) }
                is SongMenuItem.Extra -> extraItems[item.name]?.let { result.addAll(it) }
                SongMenuItem.Divider -> result.add(MenuEntry.MenuDivider)
                is SongMenuItem.DividerIf -> {}
                is SongMenuItem.DividerIfExtra -> {}
            }
        }
        return result
    }
}
