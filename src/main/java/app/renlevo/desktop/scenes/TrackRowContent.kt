/*
 * Draws one track row of an artist detail view: renderTrackRow reads playability, pin status, play
 * count and actions from the shared ArtistDetailState, wraps the actions as remembered per-track
 * lambdas, and passes them with the selection flag to ArtistDetailContent.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.Track

internal class TrackRowContent(
    private val track: Track,
    private val index: Int,
    private val onQueue: () -> Unit,
    private val artwork: @Composable (String, Modifier) -> Unit,
    private val state: ArtistDetailState,
    private val onArtistClick: ((String) -> Unit)?,
    private val selection: SongListSelectionState<String>,
    private val tracks: List<Track>,
    private val queueTracks: List<Track>,
) {
    @Composable
    fun renderTrackRow() {
        val isPlayable = state.playability.canPlay(track.id, track.isStarred)
        // The play action is only offered while the state allows playing.
        val playAction = state.playAction?.takeIf { state.isPlayAllowed }?.let { play ->
            remember(play, track) { { play(track) } }
        }
        // Remembering keyed on the action and track keeps one lambda instance across
        // recompositions until either key changes.
        val queueAction = state.queueAction?.let { queue ->
            remember(queue, track) { { queue(track) } }
        }
        val isPinned = track.id in state.pinnedIds
        // A track with no entry in playCounts shows a count of zero.
        val playCount = state.playCounts[track.id] ?: 0
        // A track without an artistId makes this callback do nothing; with no onArtistClick, no
        // artist action is passed on.
        val onArtist = onArtistClick?.let { nav ->
            remember<(Track) -> Unit>(nav) { { t -> t.artistId?.let(nav) } }
        }
        val onSelectionMenu = remember<(SelectionMode) -> Unit>(selection, track, queueTracks) {
            { mode -> selection.applySelectionMenu(mode, track, queueTracks) }
        }
        ArtistDetailContent(
            track, index, onQueue, artwork, isPlayable, playAction,
            isPinned, queueAction, playCount, onArtist, onArtistClick,
            selection.isSelected(track.id), tracks, onSelectionMenu,
        )
    }
}
