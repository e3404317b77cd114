package app.renlevo.desktop

import app.renlevo.android.model.Album

/**
 * Looks up the stored track id for an album in the play history.
 */
class AlbumHistoryTrackIdFetch(private val viewModel: DesktopViewModel, private val album: Album) {
    /**
     * Returns whatever findTrackId gives for album.id, including null, without catching
     * exceptions.
     */
    suspend fun execute(): String? = viewModel.playHistory.findTrackId(album.id)
}
