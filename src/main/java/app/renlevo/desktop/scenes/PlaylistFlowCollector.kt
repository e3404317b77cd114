/*
 * Reacts to each emitted playlist list by asking the tracker for new ids and, if there are any,
 * launching the fetch action on them in the given scope, with the job kept in jobs. The action
 * calls back once per id with a count. That count is recorded in the tracker and merged into the
 * counts and selection states. Emissions are dropped while saving or when no action is set.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.renlevo.android.model.PlayTracker
import app.renlevo.android.model.Playlist
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

private class PlaylistFlowCollector(
    private val playTracker: PlayTracker,
    private val jobs: MutableList<Job>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val fetchAction: State<(suspend (List<String>, (String, Int) -> Unit) -> Unit)?>,
    private val saving: State<Boolean>,
    private val fromServer: Boolean,
    private val countsState: MutableState<Map<String, Int>>,
    private val selectedState: MutableState<Set<String>>,
) : FlowCollector<List<Playlist>> {
    override suspend fun emit(value: List<Playlist>) {
        // Nothing to do without a fetch action, while saving, or when no ids are new.
        val action = fetchAction.value ?: return
        if (saving.value) return

        val newIds = playTracker.collectNewIds(value)
        if (newIds.isEmpty()) return

        // Launched, not awaited; the job is kept in [jobs].
        jobs += scope.launch {
            action(newIds) { id, newCount ->
                playTracker.recordPlayCount(id, newCount, hasPlay = fromServer)
                // Builds a new map rather than mutating the old one, so the state sees a changed
                // value; a repeated id overwrites its earlier count.
                countsState.value = countsState.value + (id to newCount)
                selectedState.value = playTracker.getToggledIds().toSet()
            }
        }
    }
}
