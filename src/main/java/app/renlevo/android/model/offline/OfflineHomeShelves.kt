package app.renlevo.android.model.offline

/**
 * The three offline home shelves: recently added ids, favourite tiles and recently played ids.
 */
data class OfflineHomeShelves(
    val recentlyAdded: List<String>,
    val favourites: List<HomeTile>,
    val recentlyPlayed: List<String>,
) {
    /**
     * One shared instance. Its emptyList() values are read-only, so no caller can change it.
     */
    companion object {
        /** All three shelves empty. */
        val Empty = OfflineHomeShelves(emptyList(), emptyList(), emptyList())
    }
}
