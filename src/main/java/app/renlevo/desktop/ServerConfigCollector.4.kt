package app.renlevo.desktop

import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Hands every emitted server config to the library doctor, in emission order.
 */
internal class ServerConfigCollector(private val doctor: LibraryDoctorState) : FlowCollector<ServerConfig?> {
    override suspend fun emit(value: ServerConfig?) = onServerConfig(value)
    private suspend fun onServerConfig(config: ServerConfig?) { doctor.setConfig(config) }
}
