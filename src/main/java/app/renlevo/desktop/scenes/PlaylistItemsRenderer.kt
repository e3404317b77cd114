package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.Track

/**
 * Renderer for the smart playlist detail's indexed track list items.
 *
 * Captured values:
 * - tracks: the list the item at `idx` is read from
 * - onItemClick: track-row click callback
 * - playlistTracks: passed to onItemClick together with the index
 * - selection: bulk-selection state
 * - onTrackMenu: optional menu callback (null when not provided by caller)
 * - currentId: id of the current track (null if none)
 * - rowRenderer: shared row renderer
 */
class PlaylistItemsRenderer(
    private val tracks: List<Track>,
    private val onItemClick: (List<Track>, Int) -> Unit,
    private val playlistTracks: List<Track>,
    private val selection: SongListSelectionState<String>,
    private val onTrackMenu: ((Track, () -> Unit) -> List<MenuEntry>)?,
    private val currentId: String?,
    private val rowRenderer: @Composable (String, Modifier) -> Unit,
) {
    @Composable
    fun item(scope: LazyItemScope, idx: Int) {
        // Throws if idx is outside tracks, so the caller must size the list from the same tracks.
        val track = tracks[idx]
        // Keyed on idx as well as the callback and list, so each row keeps a stable click lambda
        // until one of them changes.
        val clickHandler = remember(onItemClick, playlistTracks, idx) {
            { onItemClick(playlistTracks, idx) }
        }
        // Resolved once per item and shared by the row's selection display and the menu getter.
        val menuTrackList = TrackQueueBuilder.build(
            selection, track, playlistTracks,
        )
        val rowContent = @Composable {
            // A null currentId never marks a row as current.
            val isCurrent = currentId != null && track.id == currentId
            val isSelected = selection.isSelected(track.id)
            // A single-track menu list is passed as null, so the row gets a track list only when
            // two or more are involved.
            val menuTracks = if (menuTrackList.size > 1) menuTrackList else null
            val onSelect = remember(selection, track, playlistTracks) {
                { mode: SelectionMode ->
                    toggleTrackSelection(selection, mode, track, playlistTracks)
                }
            }
            SongRow.renderLibraryTrackRow(
                track = track,
                index = idx,
                isCurrent = isCurrent,
                onClick = clickHandler,
                artwork = rowRenderer,
                isPlaying = isCurrent,
                isSelected = isSelected,
                enabled = true,
                queueTracks = menuTracks,
                onSelectQueueTracks = onSelect,
            )
        }
        // Without a menu callback the row is rendered with no capsule container.
        if (onTrackMenu != null) {
            val menuItemsGetter = remember(menuTrackList, onTrackMenu, track, clickHandler) {
                {
                    // Built inside the getter, so onTrackMenu runs only when menu items are
                    // requested.
                    val primary = { onTrackMenu(track, clickHandler) }
                    trackMenuItems(menuTrackList, primary)
                }
            }
            ActionableContainer.CapsuleButton(menuEntries = menuItemsGetter) {
                rowContent()
            }
        } else {
            rowContent()
        }
    }
}
