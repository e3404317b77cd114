/*
 * Marks the setup wizard finished: the settings update copies the current value, clearing pending
 * and setting completed.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

class ResetCopyLambda(private val controller: AppController) {
    suspend fun launch(scope: CoroutineScope) {
        controller.settingsStore().update { s ->
            s.copy(
                setupWizardPending = false,
                setupWizardCompleted = true,
            )
        }
    }
}
