package app.renlevo.desktop

import app.renlevo.android.model.ServerConfig

/**
 * Loads the saved servers and returns their configurations.
 */
class SavedConfigsLoader(
    private val owner: AppController,
) {
    /**
     * Keeps only each saved server's config, in the order loadServers returns them.
     */
    suspend operator fun invoke(): List<ServerConfig> =
        owner.serverStore().loadServers().map { it.config }
}
