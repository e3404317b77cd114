/*
 * Renders one track row in a lazy grid together with its context menu. For the track at the index,
 * selectedTracksFor derives the tracks the menu acts on from the selection, the track and the
 * queue. A TrackMenuFactory is built from those tracks and the callbacks, and it is remembered.
 * Its buildMenu is then handed to RenleVoMenu.CapsuleButton, whose content is the
 * FavoriteTrackItemContent row. The selection, favorites, counts and several callbacks feed both
 * the menu and the row.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.model.FavoriteIds
import app.renlevo.android.model.Track

class TrackGridItems(
    private val tracks: List<Track>,
    private val selection: SongListSelectionState<String>,
    private val queue: List<Track>,
    private val onRate: ((List<Track>, Int) -> Unit)?,
    private val onPlayNext: ((String) -> Unit)?,
    private val selectedIds: Set<String>,
    private val favorites: FavoriteIds,
    private val counts: Map<String, Int>,
    private val onSelect: (Int, List<Track>) -> Unit,
    private val onAction1: (Track) -> Unit,
    private val onAction2: (Track) -> Unit,
    private val onAction3: (Track) -> Unit,
    private val onAction4: (Track) -> Unit,
    private val onAction5: (Track) -> Unit,
    private val onAction6: (Track) -> Unit,
    private val onAction7: (Track) -> Unit,
    private val onAction8: ((Track, Int) -> Unit)?,
    private val onAction9: (Track) -> Unit,
    private val onAction10: ((Track) -> Unit)?,
    private val onAction11: ((Track) -> Unit)?,
    private val onAction12: ((Track) -> Unit)?,
    private val onAction13: (Track) -> Unit,
    private val onAction14: (Track) -> Unit,
    private val onAction15: ((String) -> Unit)?,
    private val selectedCount: (Track) -> Unit,
    private val queueIndex: (Track) -> Unit,
    private val start: String,
    private val artworkSlot: @Composable (String?, Modifier) -> Unit,
    private val enableContextMenu: Boolean,
) {
    @Composable
    fun renderTrackGridItem(
        scope: LazyGridItemScope,
        i: Int,
    ) {
        // i must be a valid index into tracks, or List.get throws. The same i is reused as the
        // index for the menu and for the row.
        val track = tracks[i]
        // This is recomputed on every recomposition outside remember. remember compares keys with
        // equals, so a new list equal to the previous one keeps the cached factory.
        val menuItems = selectedTracksFor(selection, track, queue)
        // The keys cover every value handed to TrackMenuFactory, so a change to any of them builds
        // a new factory. A callback passed as a different function object also counts as a change.
        // start, artworkSlot and enableContextMenu are not keys because the factory never receives
        // them.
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
        // Passes the remembered factory's buildMenu as a bound function reference, so the menu
        // comes from that cached instance. The trailing lambda supplies the button's content.
        RenleVoMenu.CapsuleButton(menu::buildMenu) {
            // The row receives menuItems as tracks, along with the same selection, counts, index
            // and onSelect as the menu, so both work on the same set. start goes in as selectedId,
            // selectedCount as onTrackPlay, and enableContextMenu as showArtwork.
            FavoriteTrackItemContent(
                selectedId = start,
                track = track,
                favoriteIds = favorites,
                onTrackPlay = selectedCount,
                selection = selection,
                tracks = menuItems,
                downloadCounts = counts,
                selectedIds = selectedIds,
                onTrackInfo = onAction9,
                onArtistClick = onPlayNext,
                index = i,
                onIndexedAction = onSelect,
                sorted = queue,
                renderRow = artworkSlot,
                showArtwork = enableContextMenu,
            )
        }
    }
}
