/*
 * Suspend action that builds a Rockbox send job for one tag and queues it for the selected device.
 */
package app.renlevo.desktop

import app.renlevo.desktop.scenes.fromSettings
import app.renlevo.desktop.rockbox.RockboxDeviceMonitor
import app.renlevo.desktop.rockbox.RockboxQueue
import kotlinx.coroutines.CoroutineScope

internal class ShowRockboxResults(
    private val deviceMonitor: RockboxDeviceMonitor,
    private val appController: AppController,
    private val tag: String,
    private val rockboxQueue: RockboxQueue,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With no selected device or no API, it stops before any fetch happens.
        val device = deviceMonitor.selectedState.value ?: return
        val api = appController.subsonicApi() ?: return
        // A null job ends the action without queuing anything.
        val job = fetchRockboxPlaylist(api, tag) ?: return
        rockboxQueue.enqueue(job, api, device, appController.settingsStore().state.value.fromSettings())
    }
}
