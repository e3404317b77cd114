/*
 * Scans the player's library with the library scanner and returns the found contents as they are,
 * adding no processing of its own.
 */
package app.renlevo.desktop.scenes

import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxDeviceContents
import app.renlevo.desktop.rockbox.RockboxLibraryScanner
import kotlinx.coroutines.CoroutineScope

internal class LoadThemeDetails(private val device: RockboxDevice) {
    suspend fun runSuspend(scope: CoroutineScope): RockboxDeviceContents {
        return RockboxLibraryScanner.scanLibrary(device)
    }
}
