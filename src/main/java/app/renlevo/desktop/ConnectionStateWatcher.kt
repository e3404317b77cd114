/*
 * Collects every connection state from the health monitor into a collector that acts on the
 * controller.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.HealthMonitor
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class ConnectionStateWatcher(
    private val health: HealthMonitor,
    private val controller: AppController
) {
    suspend fun collectConnection(scope: CoroutineScope) {
        // Flag starts false and is shared with the collector, so it persists across emissions.
        val wasUnreachable = Ref.BooleanRef()
        health.state.collect(ConnectionStateCollector(wasUnreachable, controller))
    }
}
