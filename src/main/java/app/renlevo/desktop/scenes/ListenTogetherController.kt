/*
 * Publishes the Listen Together mode through a read-only StateFlow backed by a private mutable
 * one, so changes go through setState, clear or onSessionStateChanged; it starts at null.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.api.link.TogetherSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Holds the current Listen Together mode (Host, Guest or Join), or null when none.
object ListenTogetherController {
    sealed class ListenTogetherState {
        data object Guest : ListenTogetherState()
        data object Host : ListenTogetherState()
        data class Join(val prefill: String) : ListenTogetherState()
    }

    private val _state = MutableStateFlow<ListenTogetherState?>(null)
    val state: StateFlow<ListenTogetherState?> = _state.asStateFlow()

    fun setState(state: ListenTogetherState) {
        _state.value = state
    }

    fun clear() {
        _state.value = null
    }

    fun onSessionStateChanged(session: TogetherSession?) {
        // Switches to Host only when tryStart reports STARTED; a null session or any other outcome
        // leaves the state unchanged.
        if (session?.tryStart() == TogetherSession.StartOutcome.STARTED) {
            setState(ListenTogetherState.Host)
        }
    }
}
