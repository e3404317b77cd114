package app.renlevo.android.model

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Owns the Route Planner's destination / stop-count and the track-to-track search flow.
 * The search and save steps are injected as suspend functions, and superseded searches
 * are detected with a generation counter.
 *
 * [search] only writes its outcome if no later search or edit has bumped the counter
 * while it was suspended in `find`.
 */
class RoutePlanner(
    private val start: Track,
    initialStops: Int,
    private val find: suspend (startId: String, destinationId: String, stops: Int) -> List<Track>,
    private val save: suspend (name: String, path: List<Track>) -> Unit,
    private val isNoPath: (Throwable) -> Boolean,
    initialDestination: Track?,
) {

    data class State(
        val destination: Track? = null,
        val stops: Int = 5,
        val outcome: SearchOutcome = SearchOutcome.None,
        val saveState: SaveState = SaveState.IDLE,
    )

    /**
     * The initial count goes through clampedStops like setStops, so state.stops only ever holds
     * clamped values.
     */
    private val _state: MutableStateFlow<State> = MutableStateFlow(
        State(
            destination = initialDestination,
            stops = PlaylistRules.clampToRange(initialStops),
        ),
    )
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Search counter, bumped by every search and every edit that invalidates one.
     */
    @Volatile
    private var generation: Int = 0

    /**
     * Updates the current stop count. Any change invalidates an in-flight search and
     * clears the stale search outcome.
     */
    fun setStops(stops: Int) {
        val clamped = PlaylistRules.clampToRange(stops)
        // Clamping first means an out-of-range value that clamps to the current count returns
        // here, so it keeps the found path instead of bumping the counter and clearing the
        // outcome.
        if (clamped == _state.value.stops) return
        _state.update { it.copy(stops = clamped) }
        invalidateSearch()
    }

    /** Sets the planner's chosen destination. Invalidates an in-flight search. */
    fun setDestination(track: Track) {
        _state.update { it.copy(destination = track) }
        invalidateSearch()
    }

    /** Clears the planner's destination. Invalidates an in-flight search. */
    fun clearDestination() {
        _state.update { it.copy(destination = null) }
        invalidateSearch()
    }

    /**
     * Runs a search from the start track to the current destination with the padded
     * stop count, discarding the outcome if superseded. No-op without a destination.
     */
    suspend fun search() {
        // find reads destination and stops from this snapshot; an edit made during find bumps the
        // counter, so the result is dropped.
        val current = _state.value
        val destination = current.destination ?: return
        val gen = ++generation
        // saveState goes back to IDLE so a SAVED or FAILED result from the previous path is not
        // shown for the new one.
        _state.update { it.copy(outcome = SearchOutcome.Finding, saveState = SaveState.IDLE) }
        val outcome = try {
            val path = find(
                start.id,
                destination.id,
                PlaylistRules.clampWithPadding(current.stops),
            )
            if (path.isEmpty()) SearchOutcome.NoPath else SearchOutcome.Found(path)
        } catch (e: CancellationException) {
            // Reset the outcome instead of leaving "finding" behind, then rethrow.
            // Skipped when a later search or edit has already taken over.
            if (gen == generation) _state.update { it.copy(outcome = SearchOutcome.None) }
            throw e
        } catch (e: Exception) {
            // Only Exception is caught; isNoPath decides which failures count as "no path", and
            // anything else becomes Failed.
            if (isNoPath(e)) SearchOutcome.NoPath else SearchOutcome.Failed
        }
        // A superseded search never writes, so the newer search or edit keeps its own outcome.
        if (gen == generation) _state.update { it.copy(outcome = outcome) }
    }

    /**
     * Saves the found path under [name]. No-op without a found path or while a save
     * is already in flight ([SaveState.SAVING]).
     */
    suspend fun saveRoute(name: String) {
        val current = _state.value
        val path = (current.outcome as? SearchOutcome.Found)?.path ?: return
        if (current.saveState == SaveState.SAVING) return
        val gen = generation
        _state.update { it.copy(saveState = SaveState.SAVING) }
        val result = try {
            save(name, path)
            SaveState.SAVED
        } catch (e: CancellationException) {
            // Restore IDLE before rethrowing: a cancelled caller would
            // otherwise leave SAVING pinned. Skipped once the path has been superseded.
            if (gen == generation) _state.update { it.copy(saveState = SaveState.IDLE) }
            throw e
        } catch (e: Exception) {
            SaveState.FAILED
        }
        // A save for a superseded path never writes, so the newer path keeps its own save state.
        if (gen == generation) _state.update { it.copy(saveState = result) }
    }

    private fun invalidateSearch() {
        // The counter is bumped before the outcome is cleared, so a search finishing later sees a
        // mismatch and discards its result.
        generation++
        _state.update { it.copy(outcome = SearchOutcome.None, saveState = SaveState.IDLE) }
    }

    companion object
}
