/*
 * Identifies a Rockbox device and turns any failure into null.
 */
package app.renlevo.desktop

import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxDeviceIdentity
import kotlinx.coroutines.CoroutineScope

internal class RockboxStatusFetcher(
    private val device: RockboxDevice,
) {
    suspend fun fetchRockboxStatus(scope: CoroutineScope): RockboxDeviceIdentity? =
        runCatching { RockboxDeviceIdentity.identify(device) }.getOrNull()
}
