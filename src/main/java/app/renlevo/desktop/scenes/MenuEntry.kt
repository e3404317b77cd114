package app.renlevo.desktop.scenes

/**
 * A row in a menu: a plain item, a nested submenu, a checkable item, a divider
 * or a section heading.
 */
sealed interface MenuEntry {
    /**
     * An item is enabled unless false is passed for enabled.
     */
    data class Item(
        val label: String,
        val enabled: Boolean = true,
        val onClick: () -> Unit,
    ) : MenuEntry

    /**
     * Entries may include further submenus, so menus can nest to any depth.
     */
    data class Submenu(
        val label: String,
        val entries: List<MenuEntry>,
    ) : MenuEntry

    /** A row with a checked state. */
    data class Checkable(
        val label: String,
        val checked: Boolean,
        val onClick: () -> Unit,
    ) : MenuEntry

    /** A separator between groups of entries. */
    data object Divider : MenuEntry

    /** A non-interactive group heading. */
    data class Section(val label: String) : MenuEntry

    /** [Divider] under the name some menus use. */
    typealias MenuDivider = Divider

    /** An [Item] under the name some menus use. */
    typealias MenuItem = Item

    /** A [Submenu] under the name some menus use. */
    typealias MenuSection = Submenu

    /** A [Checkable] under the name some menus use. */
    typealias ToggleMenuItem = Checkable
}
