/*
 * Draws a seek bar that shows either playback progress or, while the pointer hovers or drags, the
 * pointer's position, animated toward that target over 55 ms. Pointer handlers write pixel
 * positions into remembered state. The layout block reads that state to size the filled track,
 * colour the waveform bars and place a thumb and a time label. Tap and drag handlers turn pixels
 * into a ratio through DisplayFormatter.ratioOf before calling the callbacks. Hover tracking is
 * attached only when the bar is both interactive and seekable.
 */
package app.renlevo.desktop.scenes

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.desktop.DesktopTheme

// Playback progress bar with tap and drag seeking; onSeek previews a position
// (null when a drag is cancelled), onSeekEnd commits it.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun Scrubber(
    progress: Float,
    modifier: Modifier = Modifier,
    interactive: Boolean = true,
    seekable: Boolean = false,
    durationMs: Long = 0L,
    onSeek: (Float?) -> Unit,
    onSeekEnd: (Float) -> Unit,
    contentDescription: String = "Playback position",
    waveform: List<Float>? = null,
) {
    val colors = DesktopTheme.colors
    // Clamping means an out-of-range progress such as 1.3 fills the bar exactly once, and the
    // semantics receive the clamped value too.
    val safeProgress = progress.coerceIn(0f, 1f)
    // Horizontal drag position in pixels.
    val live = remember { mutableStateOf(0f) }
    // Pointer position in pixels while hovering or dragging, null otherwise.
    val scrubHoverPx = remember { mutableStateOf<Float?>(null) }
    val density = LocalDensity.current
    // progressSemantics receives null in place of onSeekEnd when the bar is not interactive.
    val scrubModifier = modifier
        .height(14.dp)
        .progressSemantics(contentDescription, safeProgress, if (interactive) onSeekEnd else null)
        .then(if (interactive && seekable) Modifier
              .onPointerEvent(PointerEventType.Move) {
                  // Only the first pointer change is read, and a Move event with no changes keeps
                  // the previous hover position.
                  val x = it.changes.firstOrNull()?.position?.x
                  if (x != null) scrubHoverPx.value = x
              }
              .onPointerEvent(PointerEventType.Exit) { scrubHoverPx.value = null }
              else Modifier)
        .then(if (interactive) Modifier
              .pointerInput(Unit) {
                  detectTapGestures { offset ->
                      onSeekEnd(DisplayFormatter.ratioOf(offset.x, size.width))
                  }
              }
              .pointerInput(Unit) {
                  // onDragStart seeds live with the press x, so later dragAmount deltas add up
                  // from that point. live can move past either edge of the track, for example to
                  // -20 px, and is handed to ratioOf as it is.
                  detectHorizontalDragGestures(
                      onDragStart = { offset ->
                          live.value = offset.x
                          scrubHoverPx.value = offset.x
                          onSeek(DisplayFormatter.ratioOf(live.value, size.width))
                      },
                      onDragEnd = {
                          scrubHoverPx.value = null
                          onSeekEnd(DisplayFormatter.ratioOf(live.value, size.width))
                      },
                      onDragCancel = {
                          scrubHoverPx.value = null
                          onSeek(null)
                      },
                  ) { change, dragAmount ->
                      live.value += dragAmount
                      // Mirroring the drag position into the hover state makes the thumb and time
                      // label follow a drag as well as a plain hover.
                      scrubHoverPx.value = live.value
                      onSeek(DisplayFormatter.ratioOf(live.value, size.width))
                  }
              }
              else Modifier)
    BoxWithConstraints(modifier = scrubModifier, contentAlignment = Alignment.CenterStart) {
        // A zero width sends targetValue back to safeProgress, so hover / trackWidthPx never
        // divides by zero.
        val trackWidthPx = with(density) { maxWidth.toPx() }
        val trackHeight = 3.dp
        val hover = scrubHoverPx.value
        // On a 300 px track, hovering at 150 px gives 0.5, and hovering at -10 px clamps to 0.
        val targetValue = if (hover != null && trackWidthPx > 0f) {
            (hover / trackWidthPx).coerceIn(0f, 1f)
        } else safeProgress
        val progressTarget by animateFloatAsState(
            targetValue = targetValue,
            animationSpec = tween(durationMillis = 55, easing = LinearEasing),
            label = "player-scrub-hover",
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(trackHeight)
                .background(colors.chrome.copy(alpha = 0.5f)),
        )
        // The song's waveform: one bar per peak, those already played in the accent.
        if (!waveform.isNullOrEmpty()) Canvas(Modifier.fillMaxWidth().height(14.dp)) {
            // Each peak gets a slot of width step, and its bar fills 70% of that slot. For
            // example, 100 peaks on 300 px give 3 px slots and 2.1 px bars.
            val step = size.width / waveform.size
            waveform.forEachIndexed { i, peak ->
                val h = (peak.coerceIn(0f, 1f) * size.height).coerceAtLeast(1f)
                // A bar counts as played when its centre (i + 0.5) / n is at or below the animated
                // progress. With 4 bars at 0.4, bars 0 (0.125) and 1 (0.375) use the accent, and
                // bar 2 (0.625) does not.
                drawRect(if ((i + 0.5f) / waveform.size <= progressTarget) colors.accent else colors.foreground.copy(alpha = 0.35f),
                    Offset(i * step, (size.height - h) / 2), Size((step * 0.7f).coerceAtLeast(1f), h))
            }
        }
        // Drawn after the background track and the waveform, so the accent fill sits on top of
        // both.
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction = progressTarget)
                .height(trackHeight)
                .background(colors.accent),
        )
        hover?.let { hoverPx ->
            val hoverFraction = progressTarget
            // Subtracting 4 dp centres the 8 dp thumb on the pointer. The upper bound is floored
            // at 0 so coerceIn still gets a valid range on a track narrower than 8 dp.
            val hoverX = with(density) {
                (hoverPx - 4.dp.toPx()).coerceIn(0f, (trackWidthPx - 8.dp.toPx()).coerceAtLeast(0f))
            }
            Box(
                modifier = Modifier
                    .padding(start = with(density) { hoverX.toDp() })
                    .size(8.dp)
                    .background(colors.foreground),
            )
            if (seekable && durationMs > 0) {
                // The time comes from the animated fraction rather than the raw pointer, so it can
                // trail the pointer for up to 55 ms. A fraction of 0.25 on 200000 ms gives 50000
                // ms, which shows as "0:50".
                val at = (hoverFraction * durationMs).toLong()
                val seconds = at / 1000
                // The label starts 12 dp left of the thumb and is clamped so that 48 dp of width
                // fits before the right edge.
                val labelStart = with(density) {
                    (hoverX - 12.dp.toPx()).coerceIn(0f, (trackWidthPx - 48.dp.toPx()).coerceAtLeast(0f)).toDp()
                }
                BasicText(
                    text = "%d:%02d".format(seconds / 60, seconds % 60),
                    style = TextStyle(
                        color = colors.foreground,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                    modifier = Modifier
                        .padding(start = labelStart)
                        .offset(y = (-16).dp)
                        .background(colors.mutedInk)
                        .padding(horizontal = 6.dp, vertical = 3.dp),
                )
            }
        }
    }
}
