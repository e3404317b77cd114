/*
 * Replaces the column state with the result of ColumnStateMachine.clearReopen. It reads the
 * current state and the flag value once, at the moment runSuspend is called.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState

import app.renlevo.android.model.ColumnStateMachine
import app.renlevo.android.model.ColumnStateMachine.ColumnState

class StateUpdateCoroutine(
    private val settings: MutableState<ColumnState>,
    private val flag: MutableState<Boolean>,
) {
    suspend fun runSuspend() {
        settings.value = ColumnStateMachine.clearReopen(settings.value, flag.value)
    }
}
