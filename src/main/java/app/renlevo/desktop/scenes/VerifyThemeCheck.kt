/*
 * Reports whether the player holds a sync config that loads.
 */
package app.renlevo.desktop.scenes

import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.SyncConfigStore
import kotlinx.coroutines.CoroutineScope

internal class VerifyThemeCheck(private val device: RockboxDevice) {
    suspend fun runSuspend(scope: CoroutineScope): Boolean {
        // Any exception while locating or loading the file gives false, and so does a null result.
        return runCatching { SyncConfigStore.load(SyncConfigStore.configFile(device)) }.getOrNull() != null
    }
}
