package app.renlevo.android.model

/**
 * Which music folders the user has selected, next to the folders that are
 * available.
 *
 * An empty `selectedIds` means "all folders".
 */
data class LibrarySelection(
    val selectedIds: Set<String> = emptySet(),
    val available: List<MusicFolder> = emptyList(),
) {
    /** True when there is at most one folder available. */
    val isSingleFolder: Boolean get() = available.size <= 1

    /** True when nothing is selected or every available folder is. */
    val isAllSelected: Boolean get() = selectedIds.isEmpty() || selectedIds.size == available.size

    /** Whether a folder is selected explicitly. In the "all" state no
     *  individual folder counts as selected, so this returns false.
     */
    fun isSelected(folderId: String): Boolean = !isAllSelected && selectedIds.contains(folderId)

    /**
     * Selected IDs in sorted order, or an empty list when effectively
     * "all" is selected.
     */
    fun sortedSelectedIds(): List<String> {
        // An empty set and a set holding every folder both mean "all".
        if (isAllSelected) return emptyList()
        // Sorting gives equal selections the same list whatever order the IDs were added in.
        return selectedIds.sorted()
    }

    /**
     * Toggle a folder's inclusion. In the "all" state (empty selectedIds)
     * the toggle starts from the full set of available folders, so the
     * first tap excludes that folder. A result with nothing left becomes
     * the empty "all" state.
     */
    fun toggle(folderId: String): LibrarySelection {
        // In the "all" state the toggle starts from every available ID, so with folders a, b and
        // c, toggling b yields {a, c}.
        val current = if (selectedIds.isEmpty()) available.map { it.id }.toSet() else selectedIds
        val next = if (current.contains(folderId)) current - folderId else current + folderId
        // Removing the last selected folder leaves an empty set, which reads as "all", never as
        // "none".
        return copy(selectedIds = if (next.isEmpty()) emptySet() else next)
    }

    /** Reset to "all selected" (empty-set state). */
    fun clearSelection(): LibrarySelection = copy(selectedIds = emptySet())

    /** Replace the available list and keep only the selected IDs that are
     *  still among the new folders.
     */
    fun withAvailable(newAvailable: List<MusicFolder>): LibrarySelection {
        // This local set of IDs shadows the `available` property within this method.
        val available = newAvailable.map { it.id }.toSet()
        // Drop IDs of folders that are no longer available. If none remain
        // the set becomes empty, which means "all".
        val pruned = selectedIds.filter { it in available }.toSet()
        return LibrarySelection(
            selectedIds = pruned,
            available = newAvailable,
        )
    }
}
