package app.renlevo.desktop.data

import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PlaylistFilter
import app.renlevo.android.model.PlaylistWithTracks
import app.renlevo.android.model.Track

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Local playlist persistence.
 *
 * The `playlists` index holds plain [Playlist] metadata only; each playlist's track list
 * is stored under its own key and read on demand.
 */
object PlaylistRepository {
    /**
     * Load the cached playlist index and rank it by the cached tracks of each playlist
     * against [query] and [lowercaseMessage]. Returns an empty list when the index is
     * missing, unreadable or empty.
     */
    suspend fun loadPlaylists(store: LibraryRepository, query: String, lowercaseMessage: String): List<Playlist> {
        val cachedList = store.read("playlists") ?: return emptyList()
        // A corrupt index is treated like a missing one, so callers get an empty list instead of
        // an exception.
        val decoded = try {
            store.json.decodeFromString<List<Playlist>>(cachedList)
        } catch (e: Exception) {
            null
        }
        val playlists = decoded?.takeIf { it.isNotEmpty() } ?: return emptyList()
        val tracksByPlaylistId = HashMap<String, List<Track>>()
        for (pl in playlists) {
            // Duplicate ids in the index share one track list, read once for the first match.
            if (tracksByPlaylistId.containsKey(pl.id)) continue
            // Playlists without a cached track entry are left out of the map rather than mapped to
            // an empty list.
            val raw = store.read(LibraryRepository.Keys.playlist(pl.id)) ?: continue
            val full = try {
                store.json.decodeFromString<PlaylistWithTracks>(raw)
            } catch (e: Exception) {
                null
            }
            // Playlists whose cached entry can't be decoded get no track list.
            if (full != null) {
                tracksByPlaylistId[pl.id] = full.tracks
            }
        }
        return PlaylistFilter.rankPlaylistsByMatches(playlists, tracksByPlaylistId, query, lowercaseMessage)
    }

    /**
     * Persist a fetched playlist together with its tracks; failures are ignored.
     */
    suspend fun savePlaylist(store: LibraryRepository, playlist: Playlist, tracks: List<Track>) {
        // Encoding and write errors are swallowed, so the caller cannot tell whether the entry was
        // saved.
        runCatching {
            store.write(
                LibraryRepository.Keys.playlist(playlist.id),
                store.json.encodeToString(PlaylistWithTracks(playlist, tracks)),
            )
        }
    }
}
