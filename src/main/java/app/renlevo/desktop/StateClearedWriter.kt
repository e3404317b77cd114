/*
 * Records in settings that state was cleared by setting stateCleared to true, keeping the other
 * fields as copied.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

private class StateClearedWriter(private val controller: AppController) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        controller.settingsStore.update {
            it.copy(
                stateCleared = true,
            )
        }
    }

}
