package app.renlevo.desktop.scenes

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.ProgressTracker

/**
 * A horizontal bar that fills as the resolve phase completes tracks.
 *
 * While the tracker has no fraction yet, a band sweeps across the track instead of the
 * determinate fill.
 *
 * @param progress the tracker to read
 */
@Composable
fun ResolveProgressBar(
    progress: ProgressTracker,
    color: Color,
    modifier: Modifier = Modifier,
    height: Dp = 3.dp,
) {
    val count by progress.progress.collectAsState()
    val fraction = count.fraction()
    // While there is no fraction, the target is 0, so the first real fraction animates up from
    // empty.
    val current by animateFloatAsState(
        targetValue = fraction ?: 0f,
        animationSpec = tween(durationMillis = 250, easing = LinearEasing),
        label = "resolve-progress",
    )

    // Travels past the left edge so the band enters the track fully.
    val sweep by rememberInfiniteTransition(label = "resolve-progress-slide")
        .animateFloat(
            initialValue = -0.3f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1300), RepeatMode.Restart),
            label = "resolve-progress-band",
        )

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(height),
    ) {
        // The faint track is drawn first so the fill paints over it.
        drawRect(color.copy(alpha = 0.16f))
        // The branch follows the raw fraction, not the animated value, so the bar switches modes
        // as soon as a fraction appears.
        if (fraction != null) {
            drawRect(color, size = Size(size.width * current, size.height))
        } else {
            val bandWidth = size.width * 0.3f
            // The sweep starts at -0.3 of the width, which equals the band's width, so each pass
            // begins fully off the left edge and ends at the right edge. For example, at 200 px
            // the band is 60 px and its left edge runs from -60 to 200.
            drawRect(color, topLeft = Offset(size.width * sweep, 0f), size = Size(bandWidth, size.height))
        }
    }
}

/**
 * The caption beside the spinner — "done of total" once there is a total, otherwise a
 * placeholder for the phase itself.
 */
@Composable
fun resolveProgressCaption(progress: ProgressTracker): String {
    val count by progress.progress.collectAsState()
    // A zero total shows the placeholder rather than "0 of 0".
    return if (count.total > 0) "${count.done} of ${count.total}" else "Getting your list…"
}

/**
 * A modifier that fills [fraction] of the width with [color], behind the content.
 */
fun progressFill(fraction: Float, color: Color): Modifier =
    Modifier.drawBehind {
        // The fraction is used as given, so 0.5 on a 200 px width fills 100 px.
        val width = size.width * fraction
        drawRect(color, size = Size(width, size.height))
    }
