/*
 * Defines the sidebar slots, each with a shortcut key, full and short labels, an optional
 * navigation target and a pinned flag; findByKey maps a pressed key back to its slot.
 */
package app.renlevo.desktop.tui

import app.renlevo.desktop.NavDestination

/** One slot in the top-level sidebar. */
enum class Tab(
    val key: Char,
    val label: String,
    val shortLabel: String,
    val target: NavDestination?,
    val pinned: Boolean = false,
) {
    HOME('1', "Home", "Home", NavDestination.HOME),
    ALBUMS('2', "Albums", "Alb", NavDestination.ALBUMS, pinned = true),
    ARTISTS('3', "Artists", "Art", NavDestination.ARTISTS, pinned = true),
    SONGS('4', "Songs", "Song", NavDestination.SONGS),
    PLAYLISTS('5', "Playlists", "List", NavDestination.PLAYLISTS, pinned = true),
    GENRES('6', "Genres", "Gen", NavDestination.GENRES),
    RADIOS('7', "Radios", "Radio", NavDestination.RADIOS),
    FAVORITES('8', "Favorites", "Fav", NavDestination.FAVORITES),
    DOWNLOADS('9', "Downloads", "Down", NavDestination.DOWNLOADS),
    /**
     * Queue and Settings have no NavDestination, so a caller must handle a null target.
     */
    QUEUE('0', "Queue", "Queue", null),
    SETTINGS(',', "Settings", "Set", null);

    companion object {
        /**
         * Returns null for any key no slot uses; the keys are distinct, so at most one slot
         * matches.
         */
        fun findByKey(c: Char): Tab? = entries.firstOrNull { it.key == c }
    }
}
