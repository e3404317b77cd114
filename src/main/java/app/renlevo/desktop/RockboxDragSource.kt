package app.renlevo.desktop

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropTransferAction
import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.draganddrop.DragAndDropTransferable
import java.awt.datatransfer.StringSelection

/** Ids of the rows a drag is carrying away: such rows show dimmed and take no click. */
val LocalHiddenFromCursor = staticCompositionLocalOf<Set<String>> { emptySet() }

/**
 * A row dragged past [DragThreshold] carries "[tag][id]" as text ("nb.track:<id>"), or, handed [multiselectIds], those ids
 * after the tag, comma-separated, with its [title] and [subtitle] for a drop that shows them; while it is dragged,
 * [NowPlaying] holds its title, subtitle and [coverArtId] for the drag ghost.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.rockboxDragSource(tag: String, id: String, title: String, subtitle: String?, coverArtId: String? = null, multiselectIds: List<String>? = null): Modifier =
    thresholdDragAndDropSource { NowPlaying.show(title, subtitle, coverArtId); DragAndDropTransferData(DragAndDropTransferable(StringSelection(tag + (multiselectIds ?: listOf(id)).joinToString(",") + "\n" + listOfNotNull(title, subtitle).joinToString(" — "))), listOf(DragAndDropTransferAction.Copy)) }
