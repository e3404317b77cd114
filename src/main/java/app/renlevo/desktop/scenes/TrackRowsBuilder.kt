package app.renlevo.desktop.scenes

import app.renlevo.android.model.SelectionOps
import app.renlevo.android.model.Track

/**
 * Builds the context menu for the row at index. The menu acts on the selection that SelectionOps
 * resolves from the page's selected ids and this row.
 */
private class TrackRowsBuilder(
    private val tracks: List<Track>,
    private val state: SongsState,
    private val index: Int,
    private val onPlayTracks: (List<Track>) -> Unit,
    private val onQueueTracks: (List<Track>) -> Unit,
    private val onAddToPlaylistTracks: (List<Track>, String) -> Unit,
    private val onTrackPlay: (Track) -> Unit,
    private val onTrackQueue: (Track) -> Unit,
    private val onTrackPlaylist: (Track) -> Unit,
    private val onLabelClick: (String) -> Unit,
    private val onTrackRemove: (Track) -> Unit,
    private val onTrackIndexed: (List<Track>, Int) -> Unit,
) {
    /**
     * Play next hands the selected tracks to the indexed handler with start position 0.
     */
    fun build(): List<MenuEntry> = buildTrackMenu(
        selected = SelectionOps.selectedTracks(tracks, state.songPage.ids(), index),
        onPlayNext = { onTrackIndexed(it, 0) },
        onPlayTracks = onPlayTracks,
        onQueueTracks = onQueueTracks,
        onAddToPlaylistTracks = onAddToPlaylistTracks,
        onTrackPlay = onTrackPlay,
        onTrackQueue = onTrackQueue,
        onTrackPlaylist = onTrackPlaylist,
        onLabelClick = onLabelClick,
        menuContent = SongsTableSingletons.trackMenuContent(),
        onTrackRemove = onTrackRemove,
    )
}
