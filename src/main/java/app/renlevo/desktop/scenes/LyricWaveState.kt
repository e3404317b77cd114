package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import app.renlevo.android.model.CueOffsetCalculator
import app.renlevo.android.model.CurveSet
import app.renlevo.android.model.InterpolatedCurve
import app.renlevo.android.model.ScrollSpeed
import app.renlevo.android.model.ScrollTimingCalculator
import kotlin.math.abs

/**
 * Remembered cue-offset state for synced lyrics: one curve per recently-cued
 * line, flushed once it is stale. Scrolling the lyric list feeds the curves a
 * frame-clock time series via [scrollToLine]; [runAnimation] keeps them
 * advancing while no scroll is running.
 */
class LyricWaveState {
  private var lines: List<InterpolatedCurve> by mutableStateOf(emptyList())
  private var positionMs: Long by mutableLongStateOf(0)
  private var lastCuedIndex: Int = -1

  /** The current total change of the curves for the line at [index]. */
  fun amplitude(index: Int): Float = CurveSet.totalChange(lines, index, positionMs)

  suspend fun scrollToLine(
      listState: LazyListState,
      index: Int,
      speed: ScrollSpeed,
      indexMapper: (Int) -> Int,
  ) {
    // Recorded before any early return, so the next call measures nearness from this cue even when
    // this one falls back to runAnimation.
    val previous = lastCuedIndex
    lastCuedIndex = index
    val duration = ScrollTimingCalculator.durationOf(speed)
    if (duration == null || !ScrollTimingCalculator.isNearby(previous, index)) {
      runAnimation()
      return
    }
    val targetCueIndex = indexMapper(index)
    val info = listState.layoutInfo
    val target = info.visibleItemsInfo.firstOrNull { it.index == targetCueIndex }
    if (target == null) {
      runAnimation()
      return
    }
    val vh = info.viewportSize.height
    // If the viewport is unmeasured, or the target's center is a viewport height or more away, no
    // scroll is tracked.
    if (vh <= 0 ||
        abs(ScrollTimingCalculator.centerOffset(target.offset, target.size, vh)) >= vh) {
      runAnimation()
      return
    }

    // Sizes of the items before the target, as measured at cue time and as
    // currently measured.
    val firstOffsetAtCue = target.offset
    val cueHeightsAtCue = info.visibleItemsInfo
        .filter { it.index < targetCueIndex }
        .associate { it.index to it.size }
    // Only this copy is refreshed each frame, and only for indices present at cue time.
    val cueHeights = cueHeightsAtCue.toMutableMap()
    var curve: InterpolatedCurve? = null
    var done = false
    while (true) {
      val timestamp = withFrameMillis { it }
      if (!done) {
        val frame = listState.layoutInfo
        val target = frame.visibleItemsInfo.firstOrNull { it.index == targetCueIndex }
        if (target == null) done = true else {
          // Created on the first frame that still shows the target, so the curve starts at a frame
          // timestamp and is added to lines only once.
          val c = curve ?: InterpolatedCurve(index, duration, timestamp).also {
            curve = it
            lines += it
          }
          for (vis in listState.layoutInfo.visibleItemsInfo) {
            if (vis.index in cueHeights) cueHeights[vis.index] = vis.size
          }
          c.addPoint(
              timestamp,
              CueOffsetCalculator.sumAdjustedDelta(
                firstOffsetAtCue, target.offset, cueHeightsAtCue, cueHeights),
          )
        }
      }
      if (!advanceTo(timestamp)) return
      // Once this curve has been flushed as stale, stop feeding it, but keep advancing the others
      // until none remain.
      if (curve != null && curve !in lines) done = true
    }
  }

  /**
   * Keeps the curves advancing while no scroll animation is running and flushes
   * stale ones. Returns once no curves remain.
   */
  suspend fun runAnimation() {
    while (lines.isNotEmpty()) {
      if (!advanceTo(withFrameMillis { it })) return
    }
  }

  /** Whether any curves remain, after advancing them to [timestamp] and flushing stale ones. */
  private fun advanceTo(timestamp: Long): Boolean {
    positionMs = timestamp
    val alive = CurveSet.withoutStale(lines, timestamp)
    // Reassigned only when a curve was flushed, so unchanged frames don't write the state.
    if (alive.size != lines.size) lines = alive
    return alive.isNotEmpty()
  }
}

/**
 * A new key discards the previous state together with its curves.
 */
@Composable
fun rememberLyricWave(key: Any?): LyricWaveState = remember(key) { LyricWaveState() }
