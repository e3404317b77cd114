/*
 * Merges the tracks of several albums through the controller and hands a non-empty pick to the
 * controller's track list.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumMerger
import app.renlevo.android.model.Track

internal class MergedAlbumTracksLoader(
    private val controller: AppController,
    private val albums: List<Album>,
    private val text: String,
    private val state: MutableState<List<Track>>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val client = controller.apiClient ?: return
        val merge = controller.mergeAlbumTracks(client, albums, text)
        // Picks between the merged tracks and the tracks already in state, and an empty pick
        // leaves the track list unchanged.
        val picked = AlbumMerger.firstNonEmpty(merge.tracks, state.value)
        if (picked.isNotEmpty()) {
            controller.setTrackList(picked)
        }
    }
}
