/*
 * Renders the row at one index of a lazy track list. When loadChoices is given, the row is wrapped
 * in a capsule button with a context menu. The click action and the menu loader are each
 * remembered against their inputs.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Track

class SinglesItemsContent(
    private val items: List<Track>,
    private val onItemClick: (List<Track>, Int) -> Unit,
    private val trackList: List<Track>,
    private val selection: SongListSelectionState<String>,
    private val loadChoices: ((Track, () -> Unit) -> List<MenuEntry>)?,
    private val selectedId: String?,
    private val content: @Composable (String, Modifier) -> Unit,
    private val flag: Boolean,
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        // The index must lie within the bounds of items, or this lookup throws.
        val item = items[index]
        // The click reports trackList with this index, so the receiver gets the whole list and the
        // position in it.
        val onClick = remember(onItemClick, trackList, index) {
            ItemClickAction(onItemClick, trackList, index)
        }
        // The queue from selectedTracksFor feeds both the row and the menu entries.
        val queue = selectedTracksFor(selection, item, trackList)
        val rowContent: @Composable () -> Unit = {
            SingleRowContent(
                selectedId,
                item,
                selection,
                queue,
                index,
                onClick,
                content,
                flag,
                trackList
            ).renderContent()
        }
        // Without a loader no menu is built, and the row renders bare.
        if (loadChoices != null) {
            val contextMenuContent = remember(queue, loadChoices, item, onClick) {
                TrackChoicesLoader(queue, loadChoices, item, onClick)
            }
            ActionableContainer.CapsuleButton(
                menuEntries = contextMenuContent,
            ) { SinglesHeaderContent(rowContent).renderContent() }
        } else {
            rowContent()
        }
    }
}
