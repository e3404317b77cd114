/*
 * Shows the setup wizard at most once per pending request, and only when settings mark it pending
 * and not completed.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.renlevo.android.model.InstallationIdHolder
import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.CoroutineScope

class SetupWizardFirstShow(
    private val controller: AppController,
    private val state: State<DesktopSettings>,
    private val flag: MutableState<Boolean>,
) {
    suspend fun launch(scope: CoroutineScope) {
        // wasDefault is true when the stored skip marker equals the current instanceId, and in
        // that case the wizard is not shown.
        val wasDefault = state.value!!.setupWizardSkippedInLaunch == InstallationIdHolder.instanceId
        if (state.value!!.setupWizardPending && !state.value!!.setupWizardCompleted && !wasDefault) {
            flag.value = true
            // Clearing pending makes the next call fail the first check, so the flag is not raised
            // again.
            controller.settingsStore().update { it.copy(
                setupWizardPending = false,
            ) }
        }
    }
}
