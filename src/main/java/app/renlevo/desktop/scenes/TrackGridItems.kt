package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.FavoriteIds
import app.renlevo.android.model.Genre
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.Track

/**
 * Renders one track row per grid position inside a capsule button that carries the track's action
 * menu.
 */
class TrackGridItems(
    private val tracks: List<Track>,
    private val selection: SongListSelectionState,
    private val queue: List<Track>,
    private val onRate: (Track, Int) -> Unit,
    private val onPlayNext: (Track) -> Unit,
    private val selectedIds: Set<String>,
    private val favorites: FavoriteIds,
    private val counts: Map<String, Int?>,
    private val onSelect: (List<Track>, Int) -> Unit,
    private val onAction1: (Track) -> Unit,
    private val onAction2: (Track) -> Unit,
    private val onAction3: (Track) -> Unit,
    private val onAction4: (Playlist) -> Unit,
    private val onAction5: (Genre) -> Unit,
    private val onAction6: (List<Track>) -> Unit,
    private val onAction7: (Track) -> Unit,
    private val onAction8: (Track, Playlist) -> Unit,
    private val onAction9: (Track) -> Unit,
    private val onAction10: (Artist) -> Unit,
    private val onAction11: (Artist) -> Unit,
    private val onAction12: (Album) -> Unit,
    private val onAction13: (Track) -> Unit,
    private val onAction14: (Track) -> Unit,
    private val onAction15: (Track) -> Unit,
    private val selectedCount: (Track) -> Unit,
    private val queueIndex: (Track) -> Unit,
    private val start: String,
    private val artworkSlot: @Composable (String, Modifier) -> Unit,
    private val enableContextMenu: Boolean,
) {
    @Composable
    fun renderTrackGridItem(
        scope: LazyGridItemScope,
        i: Int,
    ) {
        // i must index into tracks; the menu and selection are still worked out against queue, a
        // separate list.
        val track = tracks[i]
        // Worked out on every recomposition, so the menu key below reflects the current selection.
        val menuItems = SongListSelection.selectionFor(selection, track, queue)
        // Every argument given to TrackMenuFactory is also a key here, so a change to any of them
        // builds a new menu. A factory argument left out of these keys would keep a stale menu.
        // Keys are compared with equals, so lambdas created anew on each recomposition rebuild the
        // menu every time. start, artworkSlot and enableContextMenu feed only the row content, not
        // the menu.
        val menu = remember(
            menuItems,
            onRate,
            queue,
            i,
            onPlayNext,
            selectedIds,
            track,
            favorites,
            counts,
            onSelect,
            onAction1,
            onAction2,
            onAction3,
            onAction4,
            onAction5,
            onAction6,
            onAction7,
            onAction8,
            onAction9,
            onAction10,
            onAction11,
            onAction12,
            onAction13,
            onAction14,
            onAction15,
            selectedCount,
            queueIndex,
        ) {
            TrackMenuFactory(
                menuItems,
                onRate,
                onPlayNext,
                selectedIds,
                track,
                favorites,
                counts,
                onAction1,
                onAction2,
                onAction3,
                onAction4,
                onAction5,
                onAction6,
                onAction7,
                onAction8,
                onAction9,
                onAction10,
                onAction11,
                onAction12,
                onAction13,
                onAction14,
                onAction15,
                selectedCount,
                queueIndex,
                queue,
                i,
                onSelect,
            )
        }
        // The remembered menu is attached to the capsule button that wraps the row content.
        RenleVoMenu.CapsuleButton(menu) {
            FavoriteTrackItemContent(
                start,
                track,
                favorites,
                selectedCount,
                selection,
                menuItems,
                counts,
                selectedIds,
                onAction9,
                onPlayNext,
                i,
                onSelect,
                queue,
                artworkSlot,
                enableContextMenu,
            )
        }
    }
}
