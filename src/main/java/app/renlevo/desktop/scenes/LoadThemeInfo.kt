/*
 * Asks the library scanner for the player's storage space and returns that capacity unchanged.
 */
package app.renlevo.desktop.scenes

import app.renlevo.desktop.rockbox.RockboxCapacity
import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxLibraryScanner
import kotlinx.coroutines.CoroutineScope

internal class LoadThemeInfo(private val device: RockboxDevice) {
    suspend fun runSuspend(scope: CoroutineScope): RockboxCapacity {
        return RockboxLibraryScanner.getSpaceInfo(device)
    }
}
