/*
 * Callable wrapper: invoking it with a server and user forwards both to the owning controller's
 * addAccount.
 */
package app.renlevo.desktop

import app.renlevo.android.model.ServerConfig

/**
 * Bound reference to [AppController.addAccount].
 */
class AddAccountRef(
    private val owner: AppController,
) {
    suspend operator fun invoke(server: String, user: String): Result<ServerConfig> =
        owner.addAccount(server, user)
}
