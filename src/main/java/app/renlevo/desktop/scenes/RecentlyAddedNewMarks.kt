package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A small filled dot in [color] that marks something as new, with a soft
 * shadow and a faint dark rim.
 */
@Composable
fun NewAlbumDot(color: Color, modifier: Modifier = Modifier, size: Dp = 10.dp) {
    Box(
        modifier = modifier
            // Shift the dot half its size right and up so it hangs over the corner.
            .offset(x = size / 2, y = -size / 2)
            // No clip, so the shadow is drawn around the circle.
            .shadow(elevation = 1.5.dp, shape = CircleShape, clip = false)
            .size(size)
            .background(color, CircleShape)
            .border(0.5.dp, Color.Black.copy(alpha = 0.25f), CircleShape)
            .semantics { contentDescription = "New since your last visit" },
    )
}

/**
 * A pill showing "[count] new" in [color] on a faint tint of the same colour.
 */
@Composable
fun NewCountBadge(count: Int, color: Color, modifier: Modifier = Modifier) {
    Text(
        text = "$count new",
        modifier = modifier
            .background(color.copy(alpha = 0.16f), CircleShape)
            .padding(horizontal = 7.2000003f.dp, vertical = 2.4f.dp),
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

/**
 * Invokes [onShown] when this node becomes attached with non-empty window
 * bounds, and [onHidden] when those bounds collapse, the node detaches, or it
 * leaves the composition while shown.
 */
@Composable
fun Modifier.onShownOnScreen(
    onShown: () -> Unit,
    onHidden: () -> Unit,
): Modifier {
    // The effect and the callback outlive recompositions, so they read the latest lambdas through
    // these states instead of restarting.
    val latestOnShown = rememberUpdatedState(onShown)
    val latestOnHidden = rememberUpdatedState(onHidden)
    // A one-slot array acts as a mutable flag shared by the effect and the positioning callback;
    // changing it never triggers recomposition.
    val wasShown = remember { BooleanArray(1) }
    // Keyed on Unit, so dispose runs only when this leaves the composition. It reports hidden only
    // if the last state was shown, keeping onShown and onHidden paired.
    DisposableEffect(Unit) {
        object : DisposableEffectResult {
            override fun dispose() {
                if (wasShown[0]) {
                    // The flag is cleared before invoking, so onHidden fires at most once here.
                    wasShown[0] = false
                    latestOnHidden.value.invoke()
                }
            }
        }
    }
    return onGloballyPositioned { coordinates ->
        val bounds = coordinates.boundsInWindow()
        // Window bounds are clipped, so a node laid out wholly outside the window has zero size
        // and counts as hidden.
        val nowShown = coordinates.isAttached &&
            bounds.width > 0f && bounds.height > 0f
        // Only transitions fire callbacks; repeated layout passes while visible never invoke
        // onShown again.
        if (nowShown != wasShown[0]) {
            wasShown[0] = nowShown
            if (nowShown) latestOnShown.value.invoke() else latestOnHidden.value.invoke()
        }
    }
}
