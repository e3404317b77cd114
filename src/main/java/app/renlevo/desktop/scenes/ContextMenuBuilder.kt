package app.renlevo.desktop.scenes

import app.renlevo.android.model.MenuAction
import app.renlevo.android.model.MenuOptions
import app.renlevo.android.model.MenuScreen

/**
 * Collects a song menu's entries by action for [ContextMenuRegistry], which lays them out as
 * [MenuScreen] declares them, in the order and without the actions that Settings' Song menu keeps
 * ([SongMenuLayoutState]), less those the [MenuOptions] hide: actions without an entry are left out, and a divider
 * stands only between two shown groups.
 */
class ContextMenuBuilder {
    private val registry = ContextMenuRegistry()

    /** Registers [entry] for [action]; a null entry (the action does not apply) registers nothing. */
    fun addItem(action: MenuAction, entry: MenuEntry?) = registry.addItem(action, entry)

    /** Registers the entry of an extra item, such as "neverReport". */
    fun addExtra(name: String, entry: MenuEntry?) = registry.addNamedItem(name, entry)

    fun build(screen: MenuScreen, options: MenuOptions): List<MenuEntry> =
        SongMenuLayoutState.filter.let { layout -> registry.buildItems(screen, layout.copy(hidden = layout.hidden + options.hiddenActions)) }
}
