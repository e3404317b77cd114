/*
 * Renders a draggable round button that floats over the content and shows a download batch's
 * progress as a ring, with a check or download icon in the middle. Its place is kept as fractions
 * of a usable area between edge margins and top and bottom insets, loaded from the store when the
 * button is first composed. While dragging, a pixel offset is added on top of that place. On drop,
 * snapToEdge turns the point back into fractions pinned to the left or right side, and the result
 * is saved. Nothing is composed while the batch is null.
 */
package app.renlevo.desktop.scenes

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.gestures.detectDragGestures
import app.renlevo.desktop.data.BatchProgress
import app.renlevo.desktop.data.FloatingButtonPosition
import app.renlevo.desktop.data.FloatingButtonStore
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.LocalIsCompact
import app.renlevo.desktop.Tooltip
import androidx.compose.foundation.clickable
import kotlinx.coroutines.delay
import kotlin.math.max

private val ButtonSize = 52.dp

private val RingStrokeWidth = 3.dp

private val EdgeMargin = 16.dp

/**
 * Space kept free above the usable area, with BottomInset doing the same below, so fractionY 0
 * puts the button's top at TopInset and 1 puts its bottom at BottomInset from the bottom.
 */
private val TopInset = 56.dp

private val BottomInset = 110.dp

private val CompleteColor = Color(0xFF34C759)

@Composable
fun FloatingBatchProgressButton(
    batch: BatchProgress?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    store: FloatingButtonStore = remember { FloatingButtonStore() },
) {
    // Returning before the remember calls drops all remembered state while there is no batch, so
    // position is read from the store again when a batch reappears.
    if (batch == null) return
    val colors = AppTheme.colors
    val isCompact = LocalIsCompact.current
    var position by remember { mutableStateOf(store.loadPosition()) }
    var dragOffset by remember { mutableStateOf(Offset.Zero) }
    var dragging by remember { mutableStateOf(false) }
    var pulse by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Starts at the current total so the first run of the effect below sees no growth and does not
    // pulse.
    var downloadedCount by remember { mutableStateOf(batch.total) }

    // Briefly pulses the button whenever the total grows.
    LaunchedEffect(batch.total) {
        // Example: a total going from 3 to 5 pulses for 160 ms unless compact; a drop from 5 to 2
        // only records 2, so a later rise to 3 pulses again.
        if (batch.total > downloadedCount) {
            downloadedCount = batch.total
            if (!isCompact) {
                pulse = true
                delay(160)
                pulse = false
            }
        } else {
            downloadedCount = batch.total
        }
    }

    BoxWithConstraints(modifier.fillMaxSize()) {
        val maxWidth = constraints.maxWidth.toFloat()
        val maxHeight = constraints.maxHeight.toFloat()
        val density = LocalDensity.current
        val buttonSize = with(density) { ButtonSize.toPx() }
        val edge = with(density) { EdgeMargin.toPx() }
        val topInset = with(density) { TopInset.toPx() }
        val bottomInset = with(density) { BottomInset.toPx() }
        // Example at density 1 with an 800 px width: 800 - 52 - 32 = 716, so fractionX 1 gives
        // baseX 732 and the button ends 16 px from the right side.
        val usableW = max(0f, maxWidth - buttonSize - edge * 2)
        // Example with a 600 px height: 600 - 56 - 110 - 52 = 382 px of travel for the button's
        // top edge; too small a window gives 0, so every fraction maps to the inset.
        val usableH =
            max(0f, maxHeight - topInset - bottomInset - buttonSize)
        val baseX = edge + position.fractionX.toFloat() * usableW
        val baseY = topInset + position.fractionY.toFloat() * usableH
        // dragOffset stays zero except during a drag, so at rest the button sits exactly at the
        // stored fractions.
        val x = baseX + dragOffset.x
        val y = baseY + dragOffset.y

        // A pulse outranks dragging, which outranks hover; in compact mode tween(0) makes the
        // scale jump with no animation.
        val scale by animateFloatAsState(
            targetValue =
                when {
                    pulse -> 1.2f
                    dragging -> 1.06f
                    isHovered -> 1.03f
                    else -> 1f
                },
            animationSpec = if (isCompact) tween(0) else spring(), label = "floating-batch-scale"
        )
        // The 0.03 floor keeps a visible sliver of about 10.8 degrees of arc at zero progress.
        val fraction by animateFloatAsState(
            targetValue = max(0.03f, batch.progress.toFloat()),
            animationSpec = if (isCompact) tween(0) else tween(250), label = "floating-batch-fraction"
        )

        Tooltip(
            text =
                "${batch.completed} of ${batch.total} downloaded: ${batch.title}",
        ) {
            // The offset comes before size and the scale after it, so scaling grows the circle
            // about its centre without moving its position, and the shadow and clip follow the
            // scaled shape.
            Box(
                Modifier
                    .offset { IntOffset(x.toInt(), y.toInt()) }
                    .size(ButtonSize)
                    .scale(scale)
                    .shadow(8.dp, CircleShape)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.78f))
                    .hoverable(interactionSource)
                    .pointerInput(usableW, usableH, position) {
                        // The detector restarts whenever the usable width, height or stored position
                        // changes, so a drop is snapped against the current bounds and position.
                        detectDragGestures(
                            onDragStart = {
                                dragging = true
                            },
                            onDragEnd = {
                                dragging = false
                                val dropPoint = Offset(baseX + dragOffset.x, baseY + dragOffset.y)
                                dragOffset = Offset.Zero
                                position = snapToEdge(dropPoint, edge, topInset, usableW, usableH)
                                store.savePosition(position)
                            },
                            onDragCancel = {
                                dragging = false
                                dragOffset = Offset.Zero
                            }) { change, dragAmount ->
                            change.consume()
                            // Drag deltas pile up in pixels; onDragEnd adds them to baseX and
                            // baseY as captured when the detector last restarted.
                            dragOffset += dragAmount
                        }
                    }
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.Center
            ) {
                Canvas(Modifier.fillMaxSize()) {
                    // Full faint track; insetting by half the stroke keeps the stroke inside the
                    // button's bounds instead of being cut by the clip.
                    drawArc(
                        color = Color.White.copy(alpha = 0.12f),
                        startAngle = 0f,
                        sweepAngle = 360f,
                        useCenter = false,
                        topLeft = Offset(RingStrokeWidth.toPx() / 2, RingStrokeWidth.toPx() / 2),
                        size =
                            Size(
                                size.width - RingStrokeWidth.toPx(),
                                size.height - RingStrokeWidth.toPx(),
                            ),
                        style = Stroke(width = RingStrokeWidth.toPx())
                    )
                    // The progress arc starts at -90 degrees, the top, and runs clockwise; it
                    // turns green once the batch is finished.
                    drawArc(
                        color = if (batch.isFinished) CompleteColor else colors.accent,
                        startAngle = -90f,
                        sweepAngle = 360f * fraction,
                        useCenter = false,
                        topLeft = Offset(RingStrokeWidth.toPx() / 2, RingStrokeWidth.toPx() / 2),
                        size =
                            Size(
                                size.width - RingStrokeWidth.toPx(),
                                size.height - RingStrokeWidth.toPx(),
                            ),
                        style = Stroke(width = RingStrokeWidth.toPx(), cap = StrokeCap.Round),
                    )
                }
                // The icon has no content description; the tooltip text carries the counts and
                // title.
                Icon(
                    if (batch.isFinished) Icons.Filled.CheckCircle else Icons.Filled.Download,
                    null,
                    Modifier.size(19.dp),
                    tint = Color.White
                )
            }
        }
    }
}

// Clamps the drop point into the usable area and snaps it to the nearer side edge.
private fun snapToEdge(
    dropPoint: Offset,
    left: Float,
    top: Float,
    width: Float,
    height: Float,
): FloatingButtonPosition {
    // With no usable space it returns the bottom-right corner, which also avoids dividing by zero
    // below.
    if (width <= 0f || height <= 0f) {
        return FloatingButtonPosition(1.0, 1.0)
    }
    // Clamping keeps a drop outside the area from yielding fractions below 0 or above 1.
    val clampedX = dropPoint.x.coerceIn(left, left + width)
    val clampedY = dropPoint.y.coerceIn(top, top + height)
    // Only the horizontal axis snaps, so fractionX is always 0 or 1. Example: left 16 and width
    // 716 put the midpoint at 374, so a drop at x 300 gives 0. A drop at y 500 with top 56 and
    // height 382 clamps to 438, which gives fractionY 1.
    val snappedX = if (clampedX < left + width / 2f) left else left + width
    return FloatingButtonPosition(
        ((snappedX - left) / width).toDouble(),
        ((clampedY - top) / height).toDouble()
    )
}
