/*
 * Writes the current settings state back to the settings store, first converting the
 * DesktopSettings value through the snapshot mapper.
 */
package app.renlevo.desktop

import androidx.compose.runtime.State
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.scenes.DesktopSettingsSnapshot
import kotlinx.coroutines.CoroutineScope

class SettingsSnapshotWriter(
    private val controller: AppController,
    private val mapper: DesktopSettingsSnapshot,
    private val state: State<DesktopSettings>,
) {
    suspend fun launch(scope: CoroutineScope) {
        val store = controller.settingsStore()
        // The non-null assertion throws if the state holds null.
        val s = mapper.fromState(state.value!!)
        store.replace(s)
    }
}
