package app.renlevo.android.model

/**
 * The mix auto-refresh decision core, kept free of player and network so the
 * flow is unit-testable.
 *
 * The host drives it:
 *  - [decideAction] each tick → suspend when [Action.Fetch],
 *  - [storeFetched] with the network result (drops stale generations),
 *  - [applyCommit] to swap the fetched tracks into the player queue.
 */
class MixController {
    data class Moment(
        val isPlaying: Boolean,
        val isRadio: Boolean,
        val isRemote: Boolean,
        val repeatOne: Boolean,
        val hasCurrent: Boolean,
        val positionMs: Long,
        val durationMs: Long,
    )

    sealed interface Action {
        data object Idle : Action

        class Fetch(
            val generation: Int,
            val playlistId: String,
            val slot: String,
            val fetch: suspend (String) -> List<Track>,
        ) : Action

        class Commit(val slot: String, val tracks: List<Track>) : Action
    }

    /** Open mix session, or null. */
    var session: MixForNowSession? = null
        private set

    /** Bumped on every session change; a fetch carrying a stale value is dropped. */
    private var generation: Int = 0

    /**
     * Set when a Fetch is issued. It blocks further fetches until storeFetched accepts a result or
     * the session is replaced.
     */
    private var pending = false

    /** Freshly fetched tracks staged for [Action.Commit]. */
    private var cached: Pair<String, List<Track>>? = null

    /** A fresh mix that returned no tracks, so it isn't refetched each tick. */
    private var emptyAt: Pair<String, Long>? = null

    fun replaceSession(session: MixForNowSession?) {
        this.session = session
        // A Fetch issued before this bump carries the old generation, so storeFetched drops its
        // result.
        generation++
        pending = false
        cached = null
        emptyAt = null
    }

    /** Drop the session when the two track lists' ids differ. */
    fun resetIfChanged(
        previous: List<Track>,
        current: List<Track>,
    ) {
        if (session == null) return
        // Ids are compared in order, so a reorder alone also drops the session.
        if (current.map { it.id } != previous.map { it.id }) replaceSession(null)
    }

    /** Decide this tick's work: idle, fetch a fresh mix, or commit a staged one. */
    fun decideAction(moment: Moment): Action {
        val s = session ?: return Action.Idle
        if (!moment.isPlaying || moment.isRadio || moment.isRemote || moment.repeatOne) return Action.Idle
        if (!moment.hasCurrent) return Action.Idle
        // With no mood change, a staged result is discarded rather than committed later.
        val mix = s.currentMix() ?: run { cached = null; return Action.Idle } // mood unchanged or unknown
        val c = cached
        if (c != null && c.first == mix.slot) {
            // The staged tracks wait here while isStale is false, that is while 15 s or less of a
            // known duration remain.
            return if (!PlaylistPlanner.isStale(moment.positionMs, moment.durationMs)) {
                Action.Idle
            } else {
                Action.Commit(c.first, c.second)
            }
        }
        if (pending) return Action.Idle
        val ev = emptyAt
        // A slot that came back empty is not fetched again for 60 s.
        if (ev != null && ev.first == mix.slot &&
            s.nowMs() - ev.second < 60_000L
        ) {
            return Action.Idle
        }
        pending = true
        return Action.Fetch(generation, mix.itemKey, mix.slot, s.fetch)
    }

    /**
     * Record the fetch result, and report whether it can be committed. A
     * generation change drops the result.
     */
    fun storeFetched(
        request: Action.Fetch,
        tracks: List<Track>,
    ): Boolean {
        val s = session ?: return false
        // A result from an older generation leaves the current pending flag and cached result
        // untouched.
        if (request.generation != generation) return false
        pending = false
        // An empty list left after the keep filter counts as an empty mix.
        val plex = s.keep(tracks)
        if (plex.isEmpty()) {
            emptyAt = request.slot to s.nowMs()
            return false
        }
        cached = request.slot to plex
        return true
    }

    /**
     * Swap the staged [commit] into the queue and record what is now queued,
     * returning the rebuild [PlaylistPlanner.Plan] for the player host to apply.
     */
    fun applyCommit(
        commit: Action.Commit,
        queue: List<Track>,
        currentIndex: Int,
        counter: TrackCounter,
    ): PlaylistPlanner.Plan? {
        val s = session ?: return null
        // Cleared before planning, so the same commit is not issued again even when the plan is
        // null.
        cached = null
        val plan =
            PlaylistPlanner.planUpdate(
                queue,
                currentIndex,
                s.songIds,
                counter,
                commit.tracks,
            )
        // The plan above must use the previous songIds. The session then records the committed ids
        // in order, without duplicates.
        session = s.copy(slot = commit.slot, songIds = commit.tracks.mapTo(LinkedHashSet()) { it.id })
        return plan
    }

    companion object
}
