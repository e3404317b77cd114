package app.renlevo.desktop.scenes

import app.renlevo.android.model.MenuAction
import app.renlevo.android.model.MenuOptions
import app.renlevo.android.model.MenuScreen
import app.renlevo.android.model.SongMenuItem

/**
 * Collects a song menu's entries by action, then lays them out in the order [MenuScreen] gives:
 * actions without an entry or hidden by the [MenuOptions] are left out, and a divider stands only
 * between two shown groups.
 */
class ContextMenuBuilder {
    private val entries = LinkedHashMap<MenuAction, MenuEntry>()
    private val extras = LinkedHashMap<String, MenuEntry>()

    /** Registers [entry] for [action]; a null entry (the action does not apply) registers nothing. */
    fun addItem(action: MenuAction, entry: MenuEntry?) {
        if (entry != null) entries[action] = entry
    }

    /** Registers the entry of an extra item, such as "neverReport". */
    fun addExtra(name: String, entry: MenuEntry?) {
        if (entry != null) extras[name] = entry
    }

    fun build(screen: MenuScreen, options: MenuOptions): List<MenuEntry> {
        val out = ArrayList<MenuEntry>()
        fun divider() {
            if (out.isNotEmpty() && out.last() != MenuEntry.Divider) out += MenuEntry.Divider
        }
        for (item in screen.getItems()) {
            when (item) {
                is SongMenuItem.Action -> entries[item.action]?.takeIf { options.isShown(item.action) }?.let { out += it }
                SongMenuItem.Divider -> divider()
                is SongMenuItem.DividerIf -> if (entries.containsKey(item.action) && options.isShown(item.action)) divider()
                is SongMenuItem.Extra -> extras[item.name]?.let { out += it }
                is SongMenuItem.DividerIfExtra -> if (extras.containsKey(item.name)) divider()
            }
        }
        if (out.lastOrNull() == MenuEntry.Divider) out.removeAt(out.lastIndex)
        return out
    }
}
