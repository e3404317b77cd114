/*
 * Reacts when an Int state differs from its last stored copy: it records the new value, marks the
 * setup wizard not completed, and raises the flag.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

class SyncStateLambda(
    private val controller: AppController,
    private val current: State<Int>,
    private val stored: MutableState<Int>,
    private val flag: MutableState<Boolean>,
) {
    suspend fun launch(scope: CoroutineScope) {
        if (current.value != stored.value) {
            stored.value = current.value
            controller.settingsStore().update { it.copy(
                setupWizardCompleted = false,
            ) }
            flag.value = true
        }
    }
}
