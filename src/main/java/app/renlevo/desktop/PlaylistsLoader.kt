/*
 * Returns the playlist list from local data or from the connected server. Both paths pass the list
 * through AppCache.excludeDefaultGenres before returning it.
 */
package app.renlevo.desktop

import app.renlevo.android.model.AppCache
import app.renlevo.android.model.Playlist
import kotlinx.serialization.builtins.ListSerializer

class PlaylistsLoader(private val fromMemory: Boolean, private val controller: AppController) {
    suspend fun load(): List<Playlist> {
        val cache = AppCache
        return if (fromMemory) {
            val memory = controller.playlistsFlow().value
            // Nothing in memory yet: fall back to the persisted copy, ignoring unreadable data.
            val persisted = if (memory.isEmpty()) {
                val store = controller.localStore()
                // A missing entry and a failed decode both end as an empty list through orEmpty,
                // so the local path does not throw on stored data.
                store.read("playlists")?.let {
                    try {
                        store.json.decodeFromString(ListSerializer(Playlist.serializer()), it)
                    } catch (e: Exception) {
                        null
                    }
                }.orEmpty()
            } else {
                memory
            }
            // Only the local path runs filterPlaylists; the server list goes straight to
            // excludeDefaultGenres.
            cache.excludeDefaultGenres(controller.filterPlaylists(persisted))
        } else {
            // Without a current API this throws IllegalArgumentException rather than returning an
            // empty list.
            val api = controller.currentApi()
                ?: throw IllegalArgumentException("Not connected to a server")
            cache.excludeDefaultGenres(api.fetchPlaylists())
        }
    }
}
