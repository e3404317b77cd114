/*
 * Forwards each emitted server config, null included, unchanged to the server config sync, one
 * update per emission.
 */
package app.renlevo.desktop

import app.renlevo.android.api.ServerConfigSync
import app.renlevo.android.model.ServerConfig
import kotlinx.coroutines.flow.FlowCollector

internal class ConfigForwardCollector(
    private val serverConfigSync: ServerConfigSync,
) : FlowCollector<ServerConfig?> {
    override suspend fun emit(value: ServerConfig?) {
        serverConfigSync.updateConfig(value)
    }
}
