/*
 * Keeps its last-seen unreachable flag in a reference passed in by the caller, so other code
 * holding the same reference can share it. Its companion object is a separate Boolean collector
 * that switches link logging.
 */
package app.renlevo.desktop

import app.renlevo.android.api.link.LinkLogger
import app.renlevo.desktop.data.ConnectionState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Reloads the app's data once the server is connected again after having been unreachable.
internal class ConnectionStateCollector(
    private val wasUnreachable: Ref.BooleanRef,
    private val controller: AppController
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) { handleState(value) }
    private suspend fun handleState(state: ConnectionState) {
        if (state == ConnectionState.CONNECTED && wasUnreachable.element) {
            controller.syncer().flush()
            controller.reloadLibrary()
            controller.refreshHome()
            controller.refreshLastFm()
            controller.refreshListenBrainz()
        }
        // The flag is set after the check so each state is compared with the one just before it.
        // For example, UNREACHABLE then CONNECTED triggers the refresh, but UNREACHABLE, then any
        // other state, then CONNECTED does not, because the middle state clears the flag.
        wasUnreachable.element = state == ConnectionState.UNREACHABLE
    }

    companion object : FlowCollector<Boolean> {
        /**
         * Each Boolean emission turns link logging on or off.
         */
        override suspend fun emit(value: Boolean) {
            LinkLogger.setEnabled(value)
        }
    }
}
