package app.renlevo.desktop

import app.renlevo.android.api.ReachabilityMonitor
import app.renlevo.desktop.data.HealthMonitor
import kotlinx.coroutines.CoroutineScope

class ReachabilityWatcher(
    private val monitor: HealthMonitor,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Suspends while collecting; each reachability value is passed to UnreachableProbeCollector.
    ReachabilityMonitor.unreachableFlow.collect(UnreachableProbeCollector(monitor))
  }
}
