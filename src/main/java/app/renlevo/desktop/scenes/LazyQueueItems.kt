/*
 * Renders the queue at a lazy-list index as a capsule button. A plain click calls onSelect, and
 * the context menu builds three actions that share the same queue and shared state.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.renlevo.android.model.SavedPlayQueue

class LazyQueueItems(
    private val list: List<SavedPlayQueue>,
    private val onSelect: (SavedPlayQueue) -> Unit,
    private val onRename: (String) -> Unit,
    private val state: MutableState<SavedPlayQueue?>,
) {
    @Composable
    fun lazyItemContent(scope: LazyItemScope, index: Int) {
        // Indexing throws if the lazy list reports more items than list holds.
        val queue = list[index]
        CapsuleButton(
            onContextIntent = {
                contextMenuItems(
                    { onSelect(queue) },
                    { selectQueue(state, queue) },
                    { onRename(queue.id) }
                )
            }
        ) {
            showQueueRow(queue) { onSelect(queue) }
        }
    }
}
