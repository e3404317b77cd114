/*
 * Applies playlist edits in three places: the JSON playlist list stored under the "playlists" key
 * of LibraryRepository, the per-playlist track lists in PlaylistMembershipStore, and the caller's
 * in-memory list, which is returned. Each public method first rewrites the stored list through
 * updatePlaylists, then adjusts membership, then applies the same PlaylistListEditor call to the
 * passed-in list.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PlaylistListEditor
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class StoredPlaylistEditor(
    private val store: LibraryRepository,
    private val membershipStore: PlaylistMembershipStore,
) {
    suspend fun addTracksToPlaylist(
        playlists: List<Playlist>,
        playlistId: String,
        trackIds: List<String>,
    ): List<Playlist> {
        updatePlaylists { addTrackIds(playlistId, trackIds, it) }
        // Membership is extended only when the store already has tracks for this playlist; ids
        // already present are skipped, so existing [a, b] plus [b, c] stores [a, b, c].
        val existing = membershipStore.getPlaylist(playlistId)
        if (existing.isNotEmpty()) {
            val new = trackIds.filter { it !in existing }
            if (new.isNotEmpty()) membershipStore.addToPlaylist(playlistId, existing + new)
        }
        // When the editor returns null, the caller's list is returned unchanged.
        return PlaylistListEditor.addTracksToPlaylist(playlists, playlistId, trackIds) ?: playlists
    }

    suspend fun replacePlaylistTracks(
        playlists: List<Playlist>,
        playlistId: String,
        name: String,
        trackIds: List<String>,
    ): List<Playlist> {
        updatePlaylists { replaceTrackIds(playlistId, name, trackIds, it) }
        // Unlike adding, membership is written here even when the store had nothing for this id.
        membershipStore.addToPlaylist(playlistId, trackIds)
        return PlaylistListEditor.insertNewPlaylist(playlists, playlistId, name, trackIds) ?: playlists
    }

    suspend fun renamePlaylist(
        playlists: List<Playlist>,
        playlistId: String,
        name: String,
    ): List<Playlist>? {
        updatePlaylists { renamePlaylistIn(playlistId, name, it) }

        val existing = membershipStore.getPlaylist(playlistId)
        // Entries stay keyed by the playlist id; the new name is never used as a key.
        membershipStore.removeFromPlaylist(playlistId)
        if (existing.isNotEmpty()) membershipStore.addToPlaylist(playlistId, existing)

        // Returns null, not the unchanged list, when the id is absent from the caller's list; the
        // stored edit has already run by then.
        val playlist = playlists.firstOrNull { it.id == playlistId } ?: return null
        return PlaylistListEditor.replacePlaylist(
            playlists,
            playlistId,
            playlist.copy(name = name),
        )
    }

    private suspend fun updatePlaylists(function: (List<Playlist>) -> List<Playlist>?) {
        // Missing stored data counts as an empty list; unreadable or undecodable data skips the
        // edit so the stored playlists are left as they are.
        val current = runCatching {
            store.read("playlists")?.let {
                store.json.decodeFromString<MutableList<Playlist>>(it)
            } ?: mutableListOf()
        }.getOrNull() ?: return

        // A null result from the edit function leaves storage untouched; encoding or write
        // failures are ignored.
        val updated = function(current) ?: return

        runCatching {
            val json = store.json.encodeToString<List<Playlist>>(updated)
            store.write("playlists", json)
        }
    }

    private fun addTrackIds(
        playlistId: String,
        trackIds: List<String>,
        playlists: List<Playlist>,
    ): List<Playlist>? =
        PlaylistListEditor.addTracksToPlaylist(playlists, playlistId, trackIds)

    private fun replaceTrackIds(
        playlistId: String,
        name: String,
        trackIds: List<String>,
        playlists: List<Playlist>,
    ): List<Playlist>? =
        PlaylistListEditor.insertNewPlaylist(playlists, playlistId, name, trackIds)

    private fun renamePlaylistIn(
        playlistId: String,
        name: String,
        playlists: List<Playlist>,
    ): List<Playlist>? {
        // Same lookup as renamePlaylist, applied to the stored list rather than the caller's.
        val playlist = playlists.firstOrNull { it.id == playlistId } ?: return null
        return PlaylistListEditor.replacePlaylist(
            playlists,
            playlistId,
            playlist.copy(name = name),
        )
    }

    companion object
}
