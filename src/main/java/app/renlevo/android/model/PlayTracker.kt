/*
 * Tracks playlist selection from user toggles and from play counts. collectNewIds hands out each
 * id at most once when it has no known count, and recordPlayCount stores counts. Counts above zero
 * with a play auto-select an untouched id and mark it pending. mergeIds passes pending and
 * selected ids with the given ids to PlaylistManageChanges.
 */
package app.renlevo.android.model

/**
 * Tracks which playlists are selected, including ones selected automatically from their play counts.
 */
class PlayTracker {
    private val toggledIds = LinkedHashSet<String>()
    private val playCounts = HashMap<String, Int>()
    private val pendingIds = LinkedHashSet<String>()
    private val touchedIds = HashSet<String>()
    private val queuedIds = HashSet<String>()

    fun getToggledIds(): Set<String> = toggledIds

    fun toggle(id: String) {
        // Once an id is touched, later play counts no longer auto-select it, so a manual deselect
        // is kept.
        touchedIds.add(id)
        if (toggledIds.contains(id)) {
            toggledIds.remove(id)
        } else {
            toggledIds.add(id)
        }
    }

    fun filterSelected(list: List<Playlist>): List<Playlist> =
        list.filter { toggledIds.contains(it.id) }

    fun collectNewIds(list: List<Playlist>): List<String> {
        val distinct = list.map { it.id }.distinct()
        val newIds = distinct.filter { id ->
            !playCounts.containsKey(id) && !queuedIds.contains(id)
        }
        // Marking ids as queued keeps them from being returned again before their count is
        // recorded.
        queuedIds.addAll(newIds)
        return newIds
    }

    fun recordPlayCount(id: String, count: Int, hasPlay: Boolean) {
        playCounts[id] = count
        // For example, count 3 with hasPlay true selects an id the user never toggled, but count 0
        // or a toggled id leaves the selection unchanged.
        if (hasPlay && count > 0 && !touchedIds.contains(id)) {
            pendingIds.add(id)
            toggledIds.add(id)
        }
    }

    fun mergeIds(tagIds: List<Playlist>): PlaylistManageChanges {
        return PlaylistManageChanges.computeChanges(
            pendingIds,
            toggledIds,
            tagIds.map { it.id }
        )
    }
}
