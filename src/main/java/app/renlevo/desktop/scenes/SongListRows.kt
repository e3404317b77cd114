package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.Track

// The names a song list's items ([LazyItemsContent]) call, written from its calls over the ones that stand.

/** The entries of a song's own menu, as the item hands them to [trackMenuItems]. */
internal typealias UnifiedMenuEntry = MenuEntry

/** Chooses exactly [ids]: the selection keeps its settings. */
fun SongListSelectionState<String>.selectIds(ids: Set<String>) = selectAll(ids)

/** [ids] with [id] taken out when it is there, else put in. */
internal fun SearchActions.toggle(ids: Set<String>, id: String): Set<String> = if (id in ids) ids - id else ids + id

/**
 * A list's song row: the library's song row ([SongRow.renderLibraryTrackRow]) with its cover from [artwork], a heart
 * for [isFavorite], and Ctrl or Shift clicks going to [onSelect] over [queue]. While the list chooses songs ([checked]
 * not null) the row shows its tick and is tinted when chosen, and a click chooses it or lets it go ([onCheck]);
 * else a click runs [onClick].
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun showSongRow(
    track: Track, index: Int, artistName: String, onClick: () -> Unit, artwork: @Composable (String, Modifier) -> Unit,
    checked: Boolean?, onCheck: () -> Unit, isFavorite: Boolean, queue: List<Track>, onSelect: (SelectionMode) -> Unit,
) = SongRow.renderLibraryTrackRow(
    track, index, false, if (checked == null) onClick else onCheck, artwork, isSelected = checked == true,
    queueTracks = queue.takeIf { it.size > 1 }, onSelectQueueTracks = onSelect, isFavorite = isFavorite, isChecked = checked == true,
)
