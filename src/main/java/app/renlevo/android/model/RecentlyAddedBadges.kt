package app.renlevo.android.model

/**
 * Badge state for recently added albums, layered over the persisted
 * [RecentlyAddedNewness] snapshot. Every change to [stored] goes through one of
 * the named transitions below.
 *
 * - Albums added since [baseline] join the unopened history and are counted;
 *   the stored marker only advances while [onScreen] is true.
 * - [onShown] marks the screen as showing and advances the marker.
 * - [onHidden] moves [baseline] to the stored marker and clears the counted
 *   and opened sets.
 * - [openedThisShowing] keeps repeated observations from re-adding an album
 *   the user already opened during the current showing.
 */
data class RecentlyAddedBadges(
    val stored: RecentlyAddedNewness,
    /** Timestamp that arrivals are measured against; defaults to the
     * [stored] marker and is reset to it by [onHidden]. */
    val baseline: Long? = stored.marker,
    /** Album IDs counted since the last [onHidden]. */
    val counted: List<String> = emptyList(),
    /** Whether the screen is currently showing — see [onShown]/[onHidden]. */
    val onScreen: Boolean = false,
    /** Albums opened during the current showing. */
    val openedThisShowing: Set<String> = emptySet(),
) {
    /** Number of counted albums that are still unopened. */
    fun countUnopened(): Int = counted.count { it in stored.unopened }

    /** Whether [albumId] is still unopened. */
    fun isUnopened(albumId: String): Boolean = albumId in stored.unopened

    /** Removes [albumId] from the unopened history and remembers it as opened
     * during the current showing. */
    fun markOpened(albumId: String): RecentlyAddedBadges = copy(
        stored = stored.copy(unopened = stored.unopened.filter { it != albumId }),
        openedThisShowing = openedThisShowing + albumId,
    )

    /** Called on every fresh albums observation: records the first marker,
     * adds new arrivals to the unopened history and the count, and advances
     * the marker while on screen. */
    fun observeAlbums(albums: List<Album>): RecentlyAddedBadges {
        if (stored.marker == null) {
            // First capture: no interval to count yet, just record the newest
            // timestamp as marker and baseline.
            val latest = RecentlyAddedNewness.latestCreatedMillis(albums) ?: return this
            return copy(stored = stored.copy(marker = latest), baseline = latest)
        }
        // This is measured from baseline, not the marker, and baseline stays fixed while on
        // screen. The same arrivals can come back on every observation until onHidden, and the
        // filters below absorb that.
        val added = RecentlyAddedNewness.idsAddedSince(albums, baseline)
        val arrived = added
            .filterNot { it in openedThisShowing }
        val afterArrivals = if (arrived.isEmpty()) this else copy(
            // New arrivals go first in the unopened history, which keeps at most 200 ids.
            stored = stored.copy(
                unopened = (arrived + stored.unopened.filterNot { it in arrived }).take(200),
            ),
        )
        val toCount = added
            .filterNot { it in counted }.distinct()
        val countedAfterObservation = if (toCount.isEmpty()) afterArrivals else afterArrivals.copy(
            counted = counted + toCount,
        )
        return if (onScreen) countedAfterObservation.updateMarker(albums) else countedAfterObservation
    }

    /** Marks the screen as showing and advances the marker to the newest album. */
    fun onShown(albums: List<Album>): RecentlyAddedBadges = copy(onScreen = true).updateMarker(albums)

    /** Leaves the screen: [baseline] moves to the stored marker and the counted
     * and opened sets are cleared. No-op when not on screen. */
    fun onHidden(): RecentlyAddedBadges {
        // Counts gathered while hidden survive repeated hide calls.
        if (!onScreen) return this
        return copy(baseline = stored.marker, counted = emptyList(), onScreen = false, openedThisShowing = emptySet())
    }

    /** Advances the stored marker when [albums] holds a newer timestamp. */
    private fun updateMarker(albums: List<Album>): RecentlyAddedBadges {
        // When no latest timestamp is found, the state is returned unchanged.
        val latest = RecentlyAddedNewness.latestCreatedMillis(albums) ?: return this
        val currentMarker = stored.marker
        // The marker never moves backwards, and an equal timestamp returns the same instance.
        if (currentMarker != null && currentMarker >= latest) return this
        return copy(
            stored = stored.copy(marker = latest),
        )
    }
}
