package app.renlevo.desktop

import app.renlevo.android.model.ServerConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class ServerConfigCollector(
    private val scope: CoroutineScope,
    private val appController: AppController,
) : FlowCollector<ServerConfig?> {
    // Failures while applying the config are ignored.
    override suspend fun emit(value: ServerConfig?) {
        // A null config is skipped, so the last applied config stays.
        if (value != null) runCatching { appController.serverConfigSync.updateConfig(value) }
    }
}
