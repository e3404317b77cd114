/*
 * For each server config value, including null, resets the albums and then sets the playlist name
 * to the entry fetcher's current key.
 */
package app.renlevo.desktop

import app.renlevo.android.model.ServerConfig
import kotlinx.coroutines.flow.FlowCollector

private class ServerConfigChangedCollector(
    private val controller: AppController,
) : FlowCollector<ServerConfig?> {
    override suspend fun emit(value: ServerConfig?) {
        controller.resetAlbums()
        controller.playlistName.value = controller.entryFetcher.currentKey()
    }
}
