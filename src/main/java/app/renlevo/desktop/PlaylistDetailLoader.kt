package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Playlist

class PlaylistDetailLoader(private val fromMemory: Boolean, private val controller: AppController) {
    suspend fun load(playlistName: String): SubsonicApi.PlaylistRead {
        return if (fromMemory) {
            val library = controller.libraryTracks()
            // An unknown name passes an empty list to mergeTracks.
            val known = controller.playlistTrackMap()[playlistName].orEmpty()
            val tracks = controller.mergeTracks(library, known)
            // Built from local data: blank second Playlist field, nothing undecodable, the server's
            // count equal to the merged size, e.g. 12 merged tracks give 12.
            SubsonicApi.PlaylistRead(
                playlist = Playlist(playlistName, ""),
                tracks = tracks,
                undecodableSongCount = 0,
                serverSongCount = tracks.size,
            )
        } else {
            val api = controller.currentApi()
                ?: throw IllegalArgumentException("Not connected to a server")
            api.fetchPlaylistDetails(playlistName)
        }
    }
}
