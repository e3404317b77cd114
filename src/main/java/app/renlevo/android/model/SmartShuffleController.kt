package app.renlevo.android.model

import kotlinx.serialization.json.Json

/**
 * Standalone smart-shuffle engine owning smart shuffle's own state. The
 * coordinator pulls a suggestion candidate via [nextCandidate], runs the
 * (suspending) fetch, then hands the results back via [confirmCandidate].
 *
 * State is persisted as JSON through the injected [load] and [save] callbacks,
 * so this class never stores anything itself.
 */
class SmartShuffleController(
    load: () -> String? = { null },
    save: (String) -> Unit = {},
    nowMs: () -> Long = { System.currentTimeMillis() },
) {
    private val saveState = save
    private val clock = nowMs

    /** The persisted state. On load it always starts disabled, but the other
     * persisted fields round-trip. */
    var state: SmartShuffleState = fromJson(load()).copy(isOn = false); private set

    /** Device toggle: smart shuffle may only be turned on while this is set. */
    private var active = false

    /** Injected by the coordinator to perform the actual (suspending) fetch. */
    private var fetcher: (suspend (Track) -> List<Track>)? = null

    /** Extra predicate each suggested track must satisfy; accepts all by default. */
    private var filter: (Track) -> Boolean = { true }

    fun setFetcher(fetch: (suspend (Track) -> List<Track>)?) {
        fetcher = fetch
    }

    fun setFilter(filter: (Track) -> Boolean) {
        this.filter = filter
    }

    /** True when a fetcher is wired and [blocked] is not set. */
    fun canFetch(blocked: Boolean): Boolean = fetcher != null && !blocked

    fun shuffleMode(shuffle: Boolean): ShuffleMode = ShuffleMode.fromFlags(shuffle, state.isOn)

    private var generation: Int = 0

    /** Turns smart shuffle on and invalidates pending requests; no-op while the toggle is off. */
    fun advanceGeneration() {
        if (!active) return
        generation++
        inflight = false
        update { it.copy(isOn = true) }
    }

    /**
     * Applies a transformation to [state]; persists only when the transform
     * actually changed it. Every mutation of [state] goes through here so the
     * persist-on-change rule cannot be forgotten — callers hand over the change
     * as a function of the current state instead of copying fields by hand.
     */
    private fun update(transform: (SmartShuffleState) -> SmartShuffleState) {
        val next = transform(state)
        // Equal state skips the save callback.
        if (next == state) return
        state = next
        saveState(toJson(next))
    }

    /**
     * Clears smart shuffle's state entirely and returns the queue indices the
     * caller must act on for the previously suggested tracks (none if there
     * were no suggestions).
     */
    fun suggestQueue(list: List<Track>, index: Int, limits: PlayLimits): List<Int> {
        // Bumping generation makes every outstanding Request stale, so its confirmCandidate
        // returns null.
        generation++
        inflight = false
        lastSkippedSeed = null
        // Read before update replaces the state with defaults, which empties suggestedIds.
        val suggestedIds = state.suggestedIds
        update { SmartShuffleState() }
        if (suggestedIds.isEmpty()) return emptyList()
        return TrackSelector.findExcessIndices(list, index, suggestedIds, limits)
    }

    /**
     * Toggles the controller between active and inactive. Either way smart
     * shuffle ends up off.
     *
     * Returns true only when deactivating turned a running smart shuffle off.
     */
    fun setActive(value: Boolean): Boolean {
        if (value == active) return false
        active = value
        if (!value) {
            if (!state.isOn) return false
            // Bumping generation discards any fetch still running, so its result cannot add
            // suggestions after turning off.
            generation++
            inflight = false
            update { it.copy(isOn = false) }
            return true
        }
        // Activating never turns smart shuffle on; only advanceGeneration does, and only while
        // active.
        if (state.isOn) update { it.copy(isOn = false) }
        return false
    }

    /** Resets when the track ids of [list] differ from those of [previous]. */
    fun syncSuggestions(list: List<Track>, previous: List<Track>) {
        // Ids are compared in order, so reordering the same tracks also resets.
        if (list.map { it.id } == previous.map { it.id }) return
        reset()
    }

    /** Resets when no track of [list] is a suggested one. */
    fun pruneSuggestions(list: List<Track>) {
        // An empty list, or empty suggestedIds, always resets.
        if (list.any { it.id in state.suggestedIds }) return
        reset()
    }

    fun reset() {
        generation++
        inflight = false
        lastSkippedSeed = null
        update { it.copy(suggestedIds = emptySet(), seededIds = emptySet()) }
    }

    data class Moment(
        val shuffle: Boolean,
        val isRemote: Boolean,
        val isRadio: Boolean,
        val repeatOne: Boolean,
        val hasCurrent: Boolean,
        val positionMs: Long,
        val durationMs: Long,
    )

    sealed interface Outcome {
        class Request(
            val generation: Int,
            val seed: Track,
            val fetch: suspend (Track) -> List<Track>,
        ) : Outcome

        data object Idle : Outcome
    }

    /** The last seed whose fetch returned nothing, with timestamp. */
    private var lastSkippedSeed: Pair<String, Long>? = null

    private var inflight = false

    /**
     * Returns an [Outcome.Request] when a suggestion should be fetched now,
     * otherwise [Outcome.Idle].
     */
    fun nextCandidate(moment: Moment, list: List<Track>, index: Int, limits: PlayLimits): Outcome {
        val fetchFn = fetcher ?: return Outcome.Idle
        if (!state.isOn || !moment.shuffle) return Outcome.Idle
        if (moment.isRemote || moment.isRadio || moment.repeatOne) return Outcome.Idle
        if (!moment.hasCurrent || inflight) return Outcome.Idle

        val target = pickTrack(list, index, limits) ?: return Outcome.Idle

        // Only request once the playback position allows it.
        if (!PlaylistPlanner.isStale(moment.positionMs, moment.durationMs)) return Outcome.Idle

        // Skip if a fetch for this seed came back empty less than 20s ago.
        lastSkippedSeed?.let { (skippedSeedId, ts) ->
            if (skippedSeedId == target.id && clock() - ts < 20_000L) return Outcome.Idle
        }

        // While this is set, every call returns Idle. Only confirmCandidate with a current
        // generation, reset, suggestQueue, advanceGeneration or deactivation clears it.
        inflight = true
        return Outcome.Request(generation, target, fetchFn)
    }

    /**
     * Processes a fetch result from the coordinator. Picks a suggestion out of
     * [fetched], records it and the seed in the state and returns it, or
     * returns null when the request is stale, smart shuffle is off, the fetch
     * failed or the seed no longer matches the queue.
     */
    fun confirmCandidate(
        request: Outcome.Request,
        fetched: List<Track>?,
        isOn: Boolean,
        queue: List<Track>,
        currentIndex: Int,
        limits: PlayLimits,
    ): Track? {
        // A stale result must return before touching inflight: reset and suggestQueue clear
        // inflight and bump generation, so a newer request may already be in flight.
        if (request.generation != generation) return null // Stale callback
        inflight = false
        if (!state.isOn || !isOn) return null
        if (fetched == null) {
            // A null result stamps the seed with the clock. nextCandidate then skips this seed for
            // 20s: stamped at 5000 ms, it is offered again only once the clock reaches 25000.
            lastSkippedSeed = request.seed.id to clock()
            return null
        }
        lastSkippedSeed = null
        val target = pickTrack(queue, currentIndex, limits)
        // The queue may have moved on during the fetch. If the track picked now is not the
        // requested seed, the result is dropped and the state is left unchanged.
        if (target?.id != request.seed.id) return null
        val candidate = TrackSelector.findFirstMatching(fetched, queue, filter)
        // The seed is added to seededIds even when findFirstMatching found nothing. suggestedIds
        // grows only on a hit.
        update {
            it.copy(
                suggestedIds = if (candidate != null) it.suggestedIds + candidate.id else it.suggestedIds,
                seededIds = it.seededIds + request.seed.id,
            )
        }
        return candidate
    }

    private fun pickTrack(queue: List<Track>, currentIndex: Int, limits: PlayLimits): Track? {
        // An index past the end yields null, so the adjacent track then counts as not repeatable.
        val adj = queue.getOrNull(currentIndex + 1)
        val adjIsRepeatable = adj != null && limits.countOf(adj.id) > 0
        return TrackSelector.pickTrackAt(
            queue, currentIndex, state.suggestedIds, state.seededIds, if (adjIsRepeatable) 1 else 0,
        )
    }

    /**
     * Pure mapping between [SmartShuffleState] and its JSON string form.
     */
    companion object {
        private val json = Json {
            ignoreUnknownKeys = true
        }

        fun toJson(state: SmartShuffleState): String =
            json.encodeToString(SmartShuffleState.serializer(), state)

        fun fromJson(raw: String?): SmartShuffleState {
            if (raw == null) return SmartShuffleState()
            // Malformed or incompatible JSON falls back to default state instead of throwing.
            // Unknown keys are ignored.
            return runCatching { json.decodeFromString(SmartShuffleState.serializer(), raw) }
                .getOrNull() ?: SmartShuffleState()
        }
    }
}
