/*
 * Renders one row of a lazy track list from its index. renderItem reads the track from tracks, but
 * every callback it builds works on listTracks. A click passes listTracks and the index to
 * onIndexClick. onRemove toggles the track's id within favoriteIds and hands the result to the
 * selection. selectFn forwards a selection mode. When onFavorite is set, the row is wrapped in a
 * CapsuleButton that has a track menu; otherwise the row is shown bare.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.Track
import app.renlevo.desktop.scenes.TrackQueueBuilder.buildQueue

class LazyItemsContent(
    private val tracks: List<Track>,
    private val onIndexClick: (List<Track>, Int) -> Unit,
    private val listTracks: List<Track>,
    private val selection: SongListSelectionState<String>,
    private val favoriteIds: Set<String>,
    private val onFavorite: ((Track, () -> Unit) -> List<UnifiedMenuEntry>)?,
    private val artistName: String,
    private val rowContent: @Composable (trackCount: String, modifier: Modifier) -> Unit,
    private val menuState: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        val track = tracks[index]
        val onClick = { onIndexClick(listTracks, index) }
        val onRemove = {
            selection.selectIds(SearchActions.toggle(favoriteIds, track.id))
        }
        // The selected flag is only computed while menuState is true; otherwise showSongRow
        // receives null.
        val selected = if (menuState.value) favoriteIds.contains(track.id) else null
        val trackSong = buildQueue(selection, track, listTracks)
        val selectFn: (SelectionMode) -> Unit = { mode ->
            toggleTrackSelection(selection, mode, track, listTracks, menuState.value)
        }
        // Copying the property into a local value lets the null check smart-cast it.
        val fav = onFavorite
        if (fav != null) {
            // The menu lambda is deferred, so fav runs with the track and the click action only
            // when the menu entries are built.
            CapsuleButton(
                { trackMenuItems(trackSong) { fav(track, onClick) } }
            ) {
                showSongRow(
                    track, index, artistName, onClick,
                    rowContent, selected, onRemove, favoriteIds.contains(track.id), trackSong, selectFn,
                )
            }
        } else {
            showSongRow(
                track, index, artistName, onClick, rowContent, selected, onRemove,
                favoriteIds.contains(track.id), trackSong, selectFn,
            )
        }
    }
}
