/*
 * Switches the app to a saved server. connect returns a ping failure instead of throwing it. Only
 * after a successful ping does it push the API and config into the controller, storage and
 * navigation. invoke then clears the connecting flag and passes the failure, or null, to the
 * callback.
 */
package app.renlevo.desktop

import app.renlevo.android.model.ServerConfigManager
import app.renlevo.android.model.UrlNormalizer
import app.renlevo.desktop.data.SavedServer
import javax.net.ssl.SSLException

/** Connects to a saved server: builds the API, pings it (retrying with a downgraded URL after an SSL failure), then adopts it. */
internal class SavedServerConnect(
    private val server: SavedServer,
    private val appController: AppController,
    private val onResult: ((Throwable?) -> Unit)?,
    private val showError: Boolean,
) {
    suspend operator fun invoke() {
        val failure = connect()
        // The flag is cleared once connect returns, whether the ping failed or succeeded.
        appController.connectingFlow.value = false
        onResult?.invoke(failure)
    }

    private suspend fun connect(): Throwable? {
        var config = server.config
        val am = ServerConfigManager.instance
        var api = appController.buildApi(
            config,
            am.keepIfSameServer(config, appController.serverFlow.value, appController.activeServerId()),
        )
        runCatching {
            try {
                api.ping()
            } catch (e: Exception) {
                val downgraded = UrlNormalizer.downgradeForLocalHost(config.baseUrl) ?: throw e
                // A retry happens only when some exception in the cause chain is an SSLException,
                // for example an IOException wrapping an SSL handshake error.
                if (generateSequence<Throwable>(e) { it.cause }.none { c -> c is SSLException }) throw e
                // config is reassigned so that the later setConfig, applyConfig and save steps use
                // the downgraded URL.
                config = config.copy(baseUrl = downgraded)
                api = appController.buildApi(config, null)
                api.ping()
            }
        }.exceptionOrNull()?.let { failure ->
            if (showError) appController.errorFlow.value = failure.message ?: "Could not reach that server."
            // Returning here leaves the current api, config and flows untouched.
            return failure
        }
        appController.resetState()
        runCatching { appController.libraryRepository().refresh() }
        appController.setApi(api)
        appController.setConfig(config)
        appController.onConnected()
        appController.serverFlow.value = config
        appController.switchServer(config)
        appController.applyConfig(config)
        appController.connectionState().reset()
        runCatching { appController.configStore().saveServerConfig(config) }
        appController.clearPending()
        appController.navigate(NavDestination.HOME, clear = true)
        return null
    }
}
