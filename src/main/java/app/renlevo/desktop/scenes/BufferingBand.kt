package app.renlevo.desktop.scenes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.renlevo.android.model.SpanMath

/**
 * Shimmer band that sweeps across the area on every frame via
 * `withFrameMillis`; a transparent->peak->transparent gradient 20% of the
 * width wide. Draws nothing when [paused].
 */
@Composable
fun BufferingBand(
    color: Color,
    paused: Boolean,
    modifier: Modifier = Modifier,
) {
    // Returns before remember and LaunchedEffect, so pausing drops the phase and its loop, and
    // unpausing starts again from phase 0.
    if (paused) return
    val phase = remember { mutableStateOf(0.0) }
    // Keyed on Unit, so changing color does not restart the loop.
    LaunchedEffect(Unit) {
        // The first frame's time is the origin, so elapsed time and phase start near zero.
        val start = withFrameMillis { identityFrame(it) }
        while (true) {
            withFrameMillis { i -> updatePhase(start, phase, i) }
        }
    }
    Canvas(modifier = modifier.fillMaxSize()) {
        drawShimmer(color, phase, this)
    }
}

/** Returns the frame time unchanged. */
private fun identityFrame(frame: Long): Long = frame

/** One frame's phase write: wrapRatio((frame - start) / 1000, CYCLE_SECONDS). */
private fun updatePhase(start: Long, state: MutableState<Double>, frame: Long) {
    // Elapsed 2000 ms becomes 2.0 seconds, wrapped against the 1.6-second cycle.
    setPhase(state, SpanMath.wrapRatio((frame - start) / 1_000.0, CYCLE_SECONDS))
}

/** Current phase read for one frame's draw; the frame loop writes it. */
private fun readPhase(state: MutableState<Double>): Double = state.value

/** Current phase write; exactly what the per-frame loop invokes. */
fun setPhase(state: MutableState<Double>, d: Double) {
    writePhase(state, d)
}

/** Wrapped-phase slot the frame loop feeds and the draw reads. */
private fun writePhase(state: MutableState<Double>, d: Double) { state.value = d }

/** Shimmer draw: a band of width * 0.20 starting at the phase scaled to the width. */
private fun drawShimmer(color: Color, state: MutableState<Double>, scope: DrawScope) {
    val width = scope.size.width
    // A 400 px wide area gives an 80 px band.
    val bandWidth = width * SHIMMER_FRACTION
    val start = SpanMath.scaleWithPadding(readPhase(state), width)
    // The gradient spans exactly the drawn rect, so the 0.85-alpha peak sits at the band's center:
    // start 100 and band 80 put the peak at 140.
    scope.drawRect(
        brush = Brush.horizontalGradient(
            0.0f to Color.Transparent,
            0.5f to color.copy(alpha = 0.85f),
            1.0f to Color.Transparent,
            startX = start,
            endX = start + bandWidth,
        ),
        topLeft = Offset(start, 0f),
        size = Size(bandWidth, scope.size.height),
    )
}

private const val SHIMMER_FRACTION = 0.20f
private const val CYCLE_SECONDS = 1.6

/** Small single-line chip showing [text] in [color] over a light tint of it. */
@Composable
fun BufferingPill(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // The tint is applied before the padding, so it also fills the padded area around the text.
    Text(
        text = text,
        modifier = Modifier.withCircleBackground(modifier, color.copy(alpha = 0.18f)).then(
            Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        ),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        softWrap = false,
        maxLines = 1,
    )
}

/** Appends a circular background in [color] to [modifier]. */
private fun Modifier.withCircleBackground(modifier: Modifier, color: Color): Modifier =
    modifier.then(
        this
            .clip(CircleShape)
            .background(color),
    )
