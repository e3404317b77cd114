/*
 * Asks the health monitor for a probe each time true is emitted; false values do nothing.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.HealthMonitor
import kotlinx.coroutines.flow.FlowCollector

class UnreachableProbeCollector(
    private val monitor: HealthMonitor,
) : FlowCollector<Boolean> {
  override suspend fun emit(flag: Boolean) {
    if (flag) monitor.requestProbe()
  }
}
