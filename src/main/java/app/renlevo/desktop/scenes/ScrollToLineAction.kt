/*
 * Hands scrolling to waveState.scrollToLine with a lambda that adds one, the same shift
 * LyricsAutoScroll applies to its target index.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyListState
import app.renlevo.android.model.ScrollSpeed

internal class ScrollToLineAction(
    private val waveState: LyricWaveState,
    private val listState: LazyListState,
    private val idx: Int,
    private val speed: ScrollSpeed,
) {
    suspend fun run() = waveState.scrollToLine(listState, idx, speed) { it + 1 }
}
