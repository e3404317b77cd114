/*
 * Builds the context-menu entries for a track row. The tracks the menu acts on come from
 * SelectionOps.selectedTracks, using the ids selected on the current song page and the clicked row
 * index. Each callback is forwarded into a buildTrackMenu slot, and nullable callbacks pass
 * through unchanged.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.SelectionOps
import app.renlevo.android.model.Track

/**
 * Holds no selection of its own. Each build call reads state.songPage at that moment, so a menu
 * reflects the selection as it stands when the menu is built.
 */
internal class TrackRowsBuilder(
    private val tracks: List<Track>,
    private val state: SongsState,
    private val index: Int,
    private val onPlayTracks: ((List<Track>) -> Unit)?,
    private val onQueueTracks: ((List<Track>) -> Unit)?,
    private val onAddToPlaylistTracks: ((List<Track>, String) -> Unit)?,
    private val onTrackPlay: ((Track) -> Unit)?,
    private val onTrackQueue: ((Track) -> Unit)?,
    private val onTrackPlaylist: ((Track) -> Unit)?,
    private val onLabelClick: ((String) -> Unit)?,
    private val onTrackRemove: ((Track) -> Unit)?,
    private val onTrackIndexed: (List<Track>, Int) -> Unit,
    private val onRate: ((List<Track>, Int) -> Unit)? = null,
) {
    /**
     * Play hands the selected tracks to the indexed handler with start position 0.
     */
    fun build(): List<MenuEntry> = buildTrackMenu(
        tracks = SelectionOps.selectedTracks(tracks, state.songPage.ids, index),
        onPlay = { onTrackIndexed(it, 0) },
        onPlayNext = onPlayTracks,
        onAddToQueue = onQueueTracks,
        onAddToPlaylist = onAddToPlaylistTracks,
        onPlayFromPlaylist = onTrackPlay,
        onShowAlbum = onTrackQueue,
        onShowArtist = onTrackPlaylist,
        onShowMusicBrainz = onLabelClick,
        menuOptions = SongsTableMenuOptions.trackMenuContent(),
        onRefreshLyrics = onTrackRemove,
        onRate = onRate,
    )
}
