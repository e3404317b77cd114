/*
 * Polls positionSource until the coroutine is cancelled and keeps the current line index, the
 * overlapping lines and the playback position in Compose state. DelayResolver decides whether the
 * polling runs once per frame or with a fixed delay.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameMillis
import app.renlevo.android.model.DelayResolver
import app.renlevo.android.model.HighlightMode
import app.renlevo.android.model.Lyrics
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

internal class LyricsHighlighter(
    private val enabled: Boolean,
    private val mode: HighlightMode,
    private val positionSource: () -> Long,
    private val lineStarts: List<Long>,
    private val lyrics: Lyrics,
    private val indexState: MutableIntState,
    private val overlapState: MutableState<Set<Int>>,
    private val positionState: MutableLongState,
) {
    suspend fun run() = coroutineScope {
        val delayMs = DelayResolver.resolveDelay(enabled, mode == HighlightMode.WORD_BY_WORD)
        // Without a fixed delay, update once per frame.
        if (delayMs == null) {
            // This loop never ends, so the fixed-delay loop below runs only when a delay was
            // resolved.
            while (true) {
                withFrameMillis { }
                val pos = positionSource()
                val idx = findLastIndexAtOrBefore(lineStarts, pos)
                // Each state is written only when its value has changed, which avoids redundant
                // writes.
                if (idx != indexState.intValue) indexState.intValue = idx
                val overlap = lyrics.overlappingLines(idx, pos)
                if (overlap != overlapState.value) overlapState.value = overlap
                if (pos != positionState.longValue) positionState.longValue = pos
            }
        }
        while (true) {
            val pos = positionSource()
            val idx = findLastIndexAtOrBefore(lineStarts, pos)
            if (idx != indexState.intValue) indexState.intValue = idx
            val overlap = lyrics.overlappingLines(idx, pos)
            if (overlap != overlapState.value) overlapState.value = overlap
            // In this loop the position is published only while isLyricLineActive reports the line
            // at idx as active. The per-frame loop publishes every change.
            if (isLyricLineActive(lyrics.lines, idx, pos)) {
                positionState.longValue = pos
            }
            delay(delayMs)
        }
    }
}
