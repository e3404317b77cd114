package app.renlevo.android.api

import app.renlevo.android.model.ServerConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Applies a [ServerConfig]. It passes the active URLs to the shared [urlStore]
 * and calls [onConfigChanged] once for each distinct config.
 */
class ServerConfigSync(
    private val onConfigChanged: suspend (ServerConfig) -> Unit,
    private val urlStore: ServerSettings = ServerSettings.default,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /**
     * Volatile so a thread calling updateConfig sees the last config stored by another thread.
     */
    @Volatile
    private var currentConfig: ServerConfig? = null

    fun updateConfig(config: ServerConfig?) {
        // Update the stored URLs first, also when the config is cleared.
        urlStore.setActiveServer(config?.baseUrl, listOfNotNull(config?.localUrl))

        // Clearing resets the dedupe, so applying the same config again after a null fires
        // onConfigChanged again.
        if (config == null) {
            currentConfig = null
            return
        }
        if (config == currentConfig) return
        // Set before the callback runs, so a failed callback is not retried for the same config.
        currentConfig = config

        scope.launch {
            // A throwing callback is swallowed here and cannot cancel the shared scope.
            runCatching { onConfigChanged(config) }
        }
    }
}
