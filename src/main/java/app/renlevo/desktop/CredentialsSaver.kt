/*
 * Re-keys the controller's smart playlist store to the current server's base URL and username.
 * Both are null when no server config is set.
 */
package app.renlevo.desktop

import androidx.compose.runtime.State
import app.renlevo.android.model.ServerConfig
import kotlinx.coroutines.CoroutineScope

internal class CredentialsSaver(
    private val state: AppController,
    private val serverConfig: State<ServerConfig?>,
) {
    suspend fun saveServerCredentials(scope: CoroutineScope) {
        state.smartPlaylistStore().updateKey(serverConfig.value?.baseUrl, serverConfig.value?.username)
    }
}
