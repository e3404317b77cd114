/*
 * Works out sidebar tab order and visibility from stored enum names. A custom order is resolved to
 * Destination entries, with unknown names dropped and unlisted entries appended in declaration
 * order. Visibility then filters that order through the pinned tabs, a hidden list, a stats
 * support check and a composers flag. Resolving a fallback tab, checking removal and reordering
 * library tabs all build on this same ordering.
 */
package app.renlevo.desktop

import app.renlevo.android.api.stats.StatsSource

object NavigationTabs {
    /**
     * Pinned tabs pass every visibility check, even when they are named in the hidden list, and
     * can never be removed.
     */
    val pinnedTabs: Set<Destination> = setOf(
        Destination.SEARCH,
        Destination.HOME,
        Destination.NOW_PLAYING,
        Destination.SETTINGS,
    )

    fun libraryTabs(customOrder: List<String>): List<Destination> =
        orderedTabs(customOrder).filter { it.section == SidebarSection.LIBRARY }

    fun visibleTabs(
        customOrder: List<String>,
        hiddenTabs: List<String>,
        excludeListeningStats: Boolean = true,
        excludeComposers: Boolean = true,
    ): List<Destination> {
        // Hidden names that match no Destination are ignored.
        val hiddenSet = hiddenTabs.mapNotNull { name ->
            Destination.entries.firstOrNull { it.name == name }
        }.toSet()
        return orderedTabs(customOrder).filter {
            isTabAllowed(
                tab = it,
                hiddenSet = hiddenSet,
                excludeListeningStats = excludeListeningStats,
                excludeComposers = excludeComposers,
            )
        }
    }

    fun isTabAllowed(
        tab: Destination,
        hiddenSet: Set<Destination>,
        excludeListeningStats: Boolean,
        excludeComposers: Boolean,
    ): Boolean {
        if (tab in pinnedTabs) return true
        if (tab in hiddenSet) return false
        // The stats tab depends on StatsSource.isSupported, which receives excludeListeningStats
        // unchanged.
        if (tab == Destination.LISTENING_STATS && !StatsSource.isSupported(excludeListeningStats)) return false
        // The composers tab is dropped when excludeComposers is false and kept when it is true.
        if (tab == Destination.COMPOSERS && !excludeComposers) return false
        return true
    }

    fun resolveTab(
        tab: Destination,
        customOrder: List<String>,
        hiddenTabs: List<String>,
        excludeListeningStats: Boolean,
        excludeComposers: Boolean,
    ): Destination {
        val hiddenSet = hiddenTabs.mapNotNull { name ->
            Destination.entries.firstOrNull { it.name == name }
        }.toSet()
        if (isTabAllowed(
                tab = tab,
                hiddenSet = hiddenSet,
                excludeListeningStats = excludeListeningStats,
                excludeComposers = excludeComposers,
            )
        ) return tab
        // A disallowed tab falls back to the first visible library tab in the current order, and
        // to HOME when no library tab remains.
        return visibleTabs(
            customOrder = customOrder,
            hiddenTabs = hiddenTabs,
            excludeListeningStats = excludeListeningStats,
            excludeComposers = excludeComposers,
        ).firstOrNull { it.section == SidebarSection.LIBRARY }
            ?: Destination.HOME
    }

    fun canRemoveTab(
        tab: Destination,
        customOrder: List<String>,
        hiddenTabs: List<String>,
    ): Boolean {
        if (tab in pinnedTabs) return false
        // Visibility here uses the default flags of visibleTabs, not caller-supplied ones.
        val visible = visibleTabs(customOrder, hiddenTabs)
        if (tab !in visible) return false
        return if (tab.section != SidebarSection.LIBRARY) {
            true
        } else {
            // The last visible library tab cannot be removed, so the library section never becomes
            // empty.
            visible.count { it.section == SidebarSection.LIBRARY } > 1
        }
    }

    /** Reorder one library tab; [from]/[to] index into the visible library tabs. Returns the new ordered list of all enum names. */
    fun moveLibraryTab(
        customOrder: List<String>,
        hiddenTabs: List<String>,
        from: Int,
        to: Int,
    ): List<String> {
        val visible = visibleTabs(
            customOrder = customOrder,
            hiddenTabs = hiddenTabs,
        )
        val library = visible.filter { it.section == SidebarSection.LIBRARY }
        // Equal or out-of-range indices return the full order unchanged. That order is still
        // normalized, with unknown names dropped and missing entries appended.
        if (from == to || from !in library.indices || to !in library.indices) {
            return orderedTabs(customOrder).map { it.name }
        }
        val item = library[from]
        val beside = library[to]
        val all = orderedTabs(customOrder).toMutableList()
        all.remove(item)
        // Take visible library tabs [A, B, C]. Moving 0 to 2 removes A and inserts it just after
        // C, because the index of C plus 1 is used. Moving 2 to 0 removes C and inserts it at the
        // index of A, so C ends up before A. Hidden tabs keep their places in the full list.
        val insertAt = all.indexOf(beside) + if (from < to) 1 else 0
        all.add(insertAt, item)
        return all.map { it.name }
    }

    private fun orderedTabs(customOrder: List<String>): List<Destination> {
        // distinct keeps the first occurrence of a repeated name.
        val requested = customOrder.mapNotNull { name ->
            Destination.entries.firstOrNull { it.name == name }
        }.distinct()
        val seen = requested.toSet()
        val remaining = Destination.entries.filter { it !in seen }
        return requested + remaining
    }
}
