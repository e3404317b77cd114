package app.renlevo.desktop

import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.SessionHolder
import app.renlevo.android.model.WishlistSession
import app.renlevo.desktop.data.SnoozeStore
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Follows the signed-in server: the config sync, the snooze and wishlist sessions opened per server
 * (with [appController]), and the library doctor (with [doctor]), in emission order.
 */
internal class ServerConfigCollector(
    private val scope: CoroutineScope?,
    private val appController: AppController?,
    private val doctor: LibraryDoctorState? = null,
) : FlowCollector<ServerConfig?> {
    constructor(doctor: LibraryDoctorState) : this(null, null, doctor)

    // Failures while applying the config are ignored.
    override suspend fun emit(value: ServerConfig?) {
        doctor?.let { onServerConfig(it, value) }
        val appController = appController ?: return
        // A null config is skipped, so the last applied config stays.
        if (value != null) runCatching { appController.serverConfigSync.updateConfig(value) }
        // A null config clears the shared session; a non-null one opens it with a new SnoozeStore.
        if (value == null) {
            SessionHolder.instance.clear()
        } else {
            // Open a session for the configured server.
            SessionHolder.instance.open(
                serverBaseUrl = value.baseUrl,
                username = value.username,
                snoozeStore = SnoozeStore()
            )
        }
        // A null config closes the wishlist session; a non-null one opens it with its URL and
        // username.
        if (value == null) {
            WishlistSession.close()
        } else {
            WishlistSession.open(
                value.baseUrl,
                value.username,
                appController.loginCallbacks(),
            )
        }
    }
    private suspend fun onServerConfig(doctor: LibraryDoctorState, config: ServerConfig?) { doctor.setConfig(config) }
}
