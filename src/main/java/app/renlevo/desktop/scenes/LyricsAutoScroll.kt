/*
 * Scrolls a lazy lyrics list so that a chosen line sits at an offset computed by
 * ScrollTimingCalculator. The first run waits for layout, scrolls twice and then sets
 * scrolledState. Once scrolledState is true, a run does a single jump or an animated scroll,
 * depending on the speed.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.ScrollSpeed
import app.renlevo.android.model.ScrollTimingCalculator
import app.renlevo.android.model.firstLineStart
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first

internal class LyricsAutoScroll(
    private val requestedIndex: Int,
    private val lyrics: Lyrics,
    private val listState: LazyListState,
    private val scrolledState: MutableState<Boolean>,
    private val speed: ScrollSpeed,
) {
    suspend fun run(): Unit = coroutineScope {
        // The target item is the line index plus one. For example, requestedIndex 3 scrolls to
        // item 4. A negative index means item 1, or no scroll at all when firstLineStart returns
        // null.
        val scrollTo = when {
            requestedIndex >= 0 -> requestedIndex
            else -> {
                if (firstLineStart(lyrics.lines) == null) return@coroutineScope
                0
            }
        } + 1
        if (!scrolledState.value) {
            // Wait until the list has a measured viewport before the first scroll.
            snapshotFlow { listState.layoutInfo.viewportSize.height }.first { it > 0 }
            // The first pass uses 56 as the height while the target item is not visible. After
            // that scroll brings the item into view, the second pass can read its real size.
            repeat(2) {
                val info = listState.layoutInfo
                val itemH = info.visibleItemsInfo.firstOrNull { it.index == scrollTo }?.size ?: 56
                runCatching {
                    val offset = ScrollTimingCalculator.offsetFor(info.viewportSize.height, itemH)
                    listState.scrollToItem(scrollTo, offset)
                }
                withFrameNanos { }
            }
            scrolledState.value = true
        } else {
            val info = listState.layoutInfo
            val itemH = info.visibleItemsInfo.firstOrNull { it.index == scrollTo }?.size ?: 56
            val offset = ScrollTimingCalculator.offsetFor(info.viewportSize.height, itemH)
            runCatching {
                if (speed.windowMs == null) listState.scrollToItem(scrollTo, offset) else listState.animateScrollToItem(scrollTo, offset)
            }
        }
    }
}
