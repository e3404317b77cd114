package app.renlevo.android.model

/**
 * Thread-safe sync state for the background library sync: whether the full
 * library has been loaded ([isFullLoad]) plus the history-sync bookkeeping.
 */
class SyncState {
    private var fullLoad = false
    private var pendingKey: String? = null
    private var seeded = false
    private var revision = 0L

    val isFullLoad: Boolean @Synchronized get() = fullLoad

    /** Restore sync metadata. */
    @Synchronized fun restore(
        pendingKey: String?,
        revision: Long,
        seeded: Boolean = true,
    ) {
        this.pendingKey = pendingKey
        // With seeded left at its default of true, a later seedOnce cannot overwrite the restored
        // pendingKey.
        this.seeded = seeded
        this.revision = revision
    }

    @Synchronized fun setFullLoad(value: Boolean) { fullLoad = value }

    /** Forget sync progress. */
    @Synchronized fun reset() {
        fullLoad = false
        pendingKey = null
        seeded = false
        revision = 0L
    }

    /**
     * Seed once: the first time only, [key] is recorded as the already-loaded
     * scope.
     */
    @Synchronized fun seedOnce(key: String?) {
        if (!seeded) {
            pendingKey = key
            seeded = true
        }
    }

    /** Decide what this sync pass must (re)load, given the completed selection
     *  [key] and the [favouritesRevision] about to be loaded. The favourites
     *  revision is compared against the stored [revision] inside this
     *  monitor, so the read-compare-advance is race-free. */
    @Synchronized fun planSync(key: String?, favouritesRevision: Long): HomeSyncPlanner.Plan {
        // Seeding happens only once the full load is done: the first completed key becomes the
        // baseline, so the first incremental pass sees no scope change and skips history.
        if (fullLoad) seedOnce(key)
        val plan = HomeSyncPlanner.buildPlan(fullLoad, pendingKey, key, revision, favouritesRevision)
        // Recording the key here means the next pass with the same key skips history.
        if (plan.history) pendingKey = key
        return plan
    }

    /** Advance the revision only when the plan actually loaded favourites.
     *  Compare-and-advance so concurrent sync passes can't regress
     *  the revision. */
    @Synchronized fun applyRevision(plan: HomeSyncPlanner.Plan) {
        // A plan that loaded no favourites never moves the revision, and a lower number never
        // lowers it: stored 5 with a plan carrying 3 stays 5.
        if (plan.favourites && plan.favouritesRevision > revision) {
            revision = plan.favouritesRevision
        }
    }

}
