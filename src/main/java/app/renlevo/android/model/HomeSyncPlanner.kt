package app.renlevo.android.model

/**
 * Decision logic for the home library sync.
 */
object HomeSyncPlanner {
    /** What a single [SyncState.planSync] call should (re)load. */
    data class Plan(
        val fullLoad: Boolean,
        val history: Boolean,
        val favourites: Boolean,
        val favouritesRevision: Long = 0L
    ) {
        /**
         * A plan with none of the three flags set loads nothing, whatever favouritesRevision it
         * carries.
         */
        val isEmpty: Boolean get() = !fullLoad && !history && !favourites
    }

    /**
     * One shared immutable value for every pass before the full load; its favouritesRevision is
     * always 0.
     */
    private val FULL_LOAD_PLAN = Plan(true, false, false)

    /** True when there is a library but no favourites yet. */
    fun needsFavouriteLoad(libraryCount: Int, favouriteCount: Int): Boolean =
        libraryCount > 0 && favouriteCount == 0

    /** Always true: favourites are reloaded on every incremental pass. */
    fun isFresh(fetchedAt: Long, freshnessMs: Long): Boolean = true

    /**
     * Until the full library has been loaded, every pass is a full load.
     * Afterwards history reloads when the scope changed and favourites load
     * with the given revision.
     */
    fun buildPlan(
        fullLoad: Boolean,
        seededScope: String?,
        scope: String?,
        revision: Long,
        favouritesRevision: Long,
    ): Plan {
        // Before the full library is loaded, scope and revisions are ignored and only the full
        // load is planned.
        if (!fullLoad) return FULL_LOAD_PLAN
        // History reloads whenever the scope differs from the seeded one, including null versus a
        // non-null scope.
        return Plan(
            false,
            seededScope != scope,
            isFresh(revision, favouritesRevision),
            favouritesRevision,
        )
    }

    /** Discovery sections implied by a plan. */
    fun sectionsFor(plan: Plan): List<AlbumSortMode> = buildList {
        // A full-load plan always yields an empty list, even though FULL_LOAD_PLAN never sets
        // history or favourites.
        if (!plan.fullLoad) {
            if (plan.history) addAll(listOf(AlbumSortMode.RECENT, AlbumSortMode.FREQUENT))
            if (plan.favourites) add(AlbumSortMode.STARRED)
        }
    }
}
