/*
 * Callable wrapper that forwards a ServerConfig to the controller's switchSession and returns
 * whatever it yields.
 */
package app.renlevo.desktop

import app.renlevo.android.model.ServerConfig

/**
 * Bound reference to [AppController.switchSession].
 */
class SwitchSessionAltRef(
    private val owner: AppController,
) {
    suspend operator fun invoke(config: ServerConfig) = owner.switchSession(config)
}
