package app.renlevo.desktop.tui

import app.renlevo.desktop.NavDestination

/** Album sort orders, each with its label and the destination it lists from; [next] and [previous] cycle through them. */
enum class AlbumSort(val label: String, val source: NavDestination) {
    ALPHABETICAL("A to Z", NavDestination.ALBUMS),
    RECENTLY_ADDED("Recently Added", NavDestination.RECENTLY_ADDED),
    RECENTLY_PLAYED("Recently Played", NavDestination.RECENTLY_PLAYED),
    RECENTLY_RELEASED("Recently Released", NavDestination.RECENTLY_RELEASED),
    ;

    /**
     * The declaration order is the cycle order, and the last entry wraps to the first.
     */
    fun next(): AlbumSort = entries[(ordinal + 1) % entries.size]

    /**
     * Adding entries.size keeps the sum non-negative, because % keeps the sign of a negative left
     * side. From ALPHABETICAL: (0 + 4 - 1) % 4 = 3, which is RECENTLY_RELEASED.
     */
    fun previous(): AlbumSort = entries[(ordinal + entries.size - 1) % entries.size]
}
