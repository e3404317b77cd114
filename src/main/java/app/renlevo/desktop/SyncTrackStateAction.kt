/*
 * Builds a suspending coroutine block that converts the current settings state into stored
 * settings through the snapshot.
 */
package app.renlevo.desktop

import androidx.compose.runtime.State
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.scenes.DesktopSettingsSnapshot
import kotlinx.coroutines.CoroutineScope

internal class SyncTrackStateAction(
    private val viewModel: DesktopViewModel,
    private val snapshot: DesktopSettingsSnapshot,
    private val settingsState: State<DesktopSettings>
) {
    /**
     * Uses the whole store replacement, not a field update, so every setting held in the state is
     * written at once.
     */
    val event: suspend CoroutineScope.() -> Unit = {
        viewModel.settingsStore().replace(snapshot.fromState(readSettingsState(settingsState)))
    }
}
