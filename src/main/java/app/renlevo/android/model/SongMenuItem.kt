package app.renlevo.android.model

/**
 * An entry in a [ContextMenuType] declaration. [SongMenuAction] items are filtered and may be
 * reordered when the menu is built; the other entries are kept or dropped by their conditions.
 */
sealed interface SongMenuItem {
    /** A normal row keyed by [SongMenuAction] so user overrides apply. */
    data class Action(val action: SongMenuAction) : SongMenuItem
    /** A horizontal rule; repeated, leading and trailing rules are collapsed. */
    data object Divider : SongMenuItem
    /** A horizontal rule that only shows when the named action is enabled. */
    data class DividerIf(val action: SongMenuAction) : SongMenuItem
    /** A dynamic row, shown when the host supplies the named extra. */
    data class Extra(val name: String) : SongMenuItem
    /** Conditional divider, shown when the host supplies the named extra. */
    data class DividerIfExtra(val name: String) : SongMenuItem
}
