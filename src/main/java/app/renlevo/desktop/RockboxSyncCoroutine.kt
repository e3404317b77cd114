/*
 * Suspending helper that ejects a Rockbox device using its mount path.
 */
package app.renlevo.desktop

import app.renlevo.desktop.rockbox.Ejector
import app.renlevo.desktop.rockbox.RockboxDevice

private suspend fun rockboxSyncCoroutine(device: RockboxDevice) { Ejector.eject(device.mountPath) }
