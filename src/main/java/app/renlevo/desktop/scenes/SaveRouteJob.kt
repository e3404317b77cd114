package app.renlevo.desktop.scenes

import app.renlevo.android.model.RoutePlanner
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that calls [routePlanner.saveRoute] with this anchor string.
 */
class SaveRouteJob(
    private val routePlanner: RoutePlanner,
    private val anchorString: String,
) {
    /** Calls [routePlanner.saveRoute] directly. */
    suspend fun runSuspend(scope: CoroutineScope) {
        // Runs in the caller's coroutine. Exceptions from saveRoute propagate to the caller.
        routePlanner.saveRoute(anchorString)
    }
}
