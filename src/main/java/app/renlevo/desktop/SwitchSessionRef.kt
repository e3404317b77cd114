/*
 * Callable wrapper that passes a ServerConfig to the controller's switchSession and returns its
 * result unchanged.
 */
package app.renlevo.desktop

import app.renlevo.android.model.ServerConfig

/**
 * Bound reference to [AppController.switchSession].
 */
class SwitchSessionRef(
    private val owner: AppController,
) {
    suspend operator fun invoke(config: ServerConfig) = owner.switchSession(config)
}
