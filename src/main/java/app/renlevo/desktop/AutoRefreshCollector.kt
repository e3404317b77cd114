/*
 * Collects a Boolean flow; on true it keeps pinging the current API for as long as the view
 * model's auto refresh flag stays on.
 */
package app.renlevo.desktop

import app.renlevo.android.api.Blocking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class AutoRefreshCollector(
    private val viewModel: DesktopViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<Boolean> {
    // Pings the server every 30 seconds while auto refresh stays enabled.
    private suspend fun refreshLoop(enabled: Boolean) {
        if (enabled) {
            // The flag is read again on each pass, so turning it off ends the loop after the
            // current wait. A false emission returns at once.
            while (viewModel.autoRefreshEnabled().value) {
                delay(30_000)
                // Exceptions from ping are caught and dropped, and no ping is sent while Blocking
                // reports blocked.
                if (!Blocking.isBlocked()) scope.runCatching {
                    viewModel.currentApi()?.ping()
                }
            }
        }
    }

    override suspend fun emit(value: Boolean) {
        refreshLoop(value)
    }

}
