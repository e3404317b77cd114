/*
 * Collects the controller's server config flow and hands each emitted config to a collector bound
 * to the library doctor state.
 */
package app.renlevo.desktop

import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import kotlinx.coroutines.CoroutineScope

private class ServerConfigWatcher(
    private val controller: AppController,
    private val doctor: LibraryDoctorState
) {
    suspend fun collectServerConfig(scope: CoroutineScope) {
        controller.serverConfigFlow().collect(ServerConfigCollector(doctor))
    }
}
