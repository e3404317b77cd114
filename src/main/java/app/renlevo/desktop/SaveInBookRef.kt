/*
 * Callable wrapper that passes a ServerConfig to the controller's saveInBook and returns its
 * Boolean outcome.
 */
package app.renlevo.desktop

import app.renlevo.android.model.ServerConfig

/**
 * Bound reference to [AppController.saveInBook].
 */
class SaveInBookRef(
    private val owner: AppController,
) {
    suspend operator fun invoke(config: ServerConfig): Boolean = owner.saveInBook(config)
}
