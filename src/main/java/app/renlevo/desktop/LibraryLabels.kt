/*
 * Builds a library selection's display label: "All Libraries" when all are selected, the library's
 * name when exactly one is selected, otherwise a count such as "2 of 5 libraries".
 */
package app.renlevo.desktop

import app.renlevo.android.model.LibrarySelection

/** Formats a [LibrarySelection] for display. */
object LibraryLabels {
    fun describeSelection(s: LibrarySelection): String = when {
        s.isAllSelected -> "All Libraries"
        // If the one selected id is missing from available, this falls back to the count form,
        // e.g. "1 of 4 libraries".
        s.selectedIds.size == 1 -> s.available.firstOrNull { it.id == s.selectedIds.first() }?.name
            ?: "${s.selectedIds.size} of ${s.available.size} libraries"
        else -> "${s.selectedIds.size} of ${s.available.size} libraries"
    }

    fun describeSelectionWithCount(s: LibrarySelection): String = when {
        // Only this branch differs from describeSelection, adding the available total, e.g. "All
        // Libraries (5)".
        s.isAllSelected -> "All Libraries (${s.available.size})"
        s.selectedIds.size == 1 -> s.available.firstOrNull { it.id == s.selectedIds.first() }?.name
            ?: "${s.selectedIds.size} of ${s.available.size} libraries"
        else -> "${s.selectedIds.size} of ${s.available.size} libraries"
    }
}
