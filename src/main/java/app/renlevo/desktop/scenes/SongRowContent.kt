/*
 * Renders one row of the songs table in a lazy list. It takes the track at the given index from
 * visibleTracks and asks for more data once the last row is composed. The row's content is wrapped
 * in a capsule button that carries a menu built on demand. Highlighting comes from the shared
 * SongsTableState, whose songPage ids mark the selected rows.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

import app.renlevo.android.model.SongSort
import app.renlevo.android.model.Track
import app.renlevo.desktop.DesktopColors

/**
 * Builds row content for a song table cell.
 */
class SongRowContent(
    private val tracks: List<Track>,
    private val visibleTracks: List<Track>,
    private val onNearEnd: () -> Unit,
    private val state: SongsTableState,
    private val onClickTrack: (List<Track>, Int) -> Unit,
    private val onAddToQueue: ((List<Track>) -> Unit)?,
    private val onPlayNext: ((List<Track>) -> Unit)?,
    private val onAddToPlaylist: ((List<Track>, String) -> Unit)?,
    private val onOpenAlbum: ((Track) -> Unit)?,
    private val onOpenArtist: ((Track) -> Unit)?,
    private val onPlayFromPlaylist: ((Track) -> Unit)?,
    private val onRefreshLyrics: ((Track) -> Unit)?,
    private val onRate: ((List<Track>, Int) -> Unit)?,
    private val colors: DesktopColors,
    private val onActionClick: ((List<Track>, Int, ((List<Track>) -> List<Track>)?) -> Unit)?,
    private val sort: SongSort?
) {
    /**
     * As a LazyItemScope extension, this must be called from a lazy list item block, and index
     * must lie within visibleTracks or the lookup throws.
     */
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        // Index addresses visibleTracks, the same list the near-end check below uses.
        val track = visibleTracks[index]

        if (index == visibleTracks.lastIndex) {
            // Keyed on size, the effect runs once when the last row appears and reruns only if the
            // size changes. For example, showing row 49 of 50 calls onNearEnd once; after growth
            // to 100, row 99 calls it again.
            LaunchedEffect(visibleTracks.size) {
                onNearEnd()
            }
        }

        // Reading songPage, which is mutableStateOf, makes this row recompose whenever the
        // selection is replaced.
        val selected = state.songPage.ids.contains(track.id)
        // Three flags kept across recompositions with no remember key, so they last while this
        // item stays composed.
        val dragTargetState = remember { BooleanArray(3) }

        // The remembered value is a lambda, so the menu is built each time rows is invoked; the keys
        // only decide when a new lambda is made.
        val rows = remember(visibleTracks, state, index, onClickTrack, onAddToQueue, onPlayNext, onAddToPlaylist, onOpenAlbum, onOpenArtist, onPlayFromPlaylist, onRefreshLyrics, onRate) {
            {
                TrackRowsBuilder(
                    tracks = visibleTracks,
                    state = state,
                    index = index,
                    onTrackIndexed = onClickTrack,
                    onPlayTracks = onPlayNext,
                    onQueueTracks = onAddToQueue,
                    onAddToPlaylistTracks = onAddToPlaylist,
                    onTrackPlay = onPlayFromPlaylist,
                    onTrackQueue = onOpenAlbum,
                    onTrackPlaylist = onOpenArtist,
                    onLabelClick = null,
                    onTrackRemove = onRefreshLyrics,
                    onRate = onRate,
                ).build()
            }
        }

        CapsuleButton(
            rows,
        ) {
            TrackRowContent(
                track = track,
                index = index,
                selected = selected,
                keys = dragTargetState,
                state = state,
                tracks = visibleTracks,
                sortState = sort,
                colors = colors,
                transformedHandler = onActionClick,
                fallbackHandler = onClickTrack,
            ).content()
        }
    }
}
