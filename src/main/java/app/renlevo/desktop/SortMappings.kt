/*
 * Maps navigation destinations to album sort orders and also holds a timeout constant.
 */
package app.renlevo.desktop

import app.renlevo.android.model.AlbumSortType

object SortMappings {
    /**
     * Three recent views get their own orders; every other destination sorts alphabetically.
     */
    fun toSortOrder(p: NavDestination) =
        when (p) {
            NavDestination.RECENTLY_ADDED -> AlbumSortType.NEWEST
            NavDestination.RECENTLY_PLAYED -> AlbumSortType.RECENT
            NavDestination.RECENTLY_RELEASED -> AlbumSortType.BY_RELEASE_DATE
            else -> AlbumSortType.ALPHABETICAL_BY_NAME
        }
    val timeoutMs: Long = 60_000L
}
