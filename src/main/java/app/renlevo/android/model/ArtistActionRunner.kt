/*
 * Runs at most one keyed suspend block at a time on the given scope, and exposes the running key
 * and that run's progress tracker as state flows that observers can watch.
 */
package app.renlevo.android.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.jvm.Synchronized

class ArtistActionRunner(private val scope: CoroutineScope) {

    private val _activeKey = MutableStateFlow<String?>(null)
    val activeKeyFlow: StateFlow<String?> = _activeKey.asStateFlow()

    private val _loadState = MutableStateFlow(ProgressTracker())
    val loadStateFlow: StateFlow<ProgressTracker> = _loadState.asStateFlow()

    @Synchronized
    fun runExclusive(key: String, block: suspend () -> Unit) {
        // A call made while any key is running is dropped rather than queued, and the synchronized
        // check stops two callers from both starting.
        if (_activeKey.value != null) return
        val tracker = ProgressTracker()
        _loadState.value = tracker
        _activeKey.value = key
        scope.launch(tracker) {
            try {
                block()
            } finally {
                _activeKey.value = null
            }
        }
    }
}
