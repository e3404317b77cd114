/*
 * Reads the device's saved sync config and publishes it to the config state. It then replaces the
 * selection state with a selection derived from that config.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxSyncConfig
import app.renlevo.desktop.rockbox.RockboxSyncSelection
import app.renlevo.desktop.rockbox.SyncConfigStore
import kotlinx.coroutines.CoroutineScope

/** Loads the device's sync config into state and derives the selection from it. */
internal class RockboxSyncConfigLoader(
    private val device: RockboxDevice,
    private val config: MutableState<RockboxSyncConfig?>,
    private val selection: MutableState<RockboxSyncSelection>,
) : SuspendFun {
    override suspend fun runSuspend(scope: CoroutineScope) {
        // The config state is assigned before the selection is derived, so it already holds the
        // loaded value when the selection changes.
        val cfg = SyncConfigStore.load(SyncConfigStore.configFile(device)).also { config.value = it }
        // The second argument is null here, and the previous selection value is overwritten, not
        // merged.
        selection.value = SyncConfigStore.effectiveSelection(cfg, null)
    }
}
