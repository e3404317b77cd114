/*
 * Responds to an ask from a Rockbox device by building a sync request from the controller and the
 * activity state, then passing it with the device and the foreign flag to the sync manager.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxSyncActivity
import app.renlevo.desktop.rockbox.RockboxSyncManager
import kotlinx.coroutines.CoroutineScope

internal class RockboxAskResponder(
    private val manager: RockboxSyncManager,
    private val device: RockboxDevice,
    private val foreign: Boolean,
    private val controller: AppController,
    private val state: MutableState<RockboxSyncActivity>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // The request is built only when the step runs, not when the responder is constructed.
        val request = buildSyncRequest(controller, state)
        manager.respondToAsk(device, foreign, request)
    }
}
