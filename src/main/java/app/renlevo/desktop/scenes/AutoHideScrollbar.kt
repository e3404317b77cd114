/*
 * Draws a vertical scrollbar on the right edge of a Box that fades in while its content scrolls or
 * the pointer hovers over it, and fades out after a pause. The public overloads wrap a
 * ScrollState, LazyListState or LazyGridState in a scrollbar adapter and pass it, along with the
 * state's scrolling flag, to one private function. That function tracks hover, drives a visibility
 * flag from an effect, animates the opacity and stretches the bar to the box's height.
 */
package app.renlevo.desktop.scenes

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.DesktopThemeColors
import kotlinx.coroutines.delay

@Composable fun AutoHideScrollbar(scope: BoxScope, state: ScrollState, modifier: Modifier = Modifier) = drawHoverScrollbar(scope, rememberScrollbarAdapter(state), state.isScrollInProgress, modifier)
/**
 * The JvmName is needed because this receiver overload compiles to the same JVM signature as the
 * scope-parameter overload above.
 */
@Composable @JvmName("autoHideScrollbarInBox") fun BoxScope.AutoHideScrollbar(state: ScrollState, modifier: Modifier = Modifier) = AutoHideScrollbar(this, state, modifier)
@Composable fun AutoHideScrollbar(scope: BoxScope, state: LazyListState, modifier: Modifier = Modifier) = drawHoverScrollbar(scope, rememberScrollbarAdapter(state), state.isScrollInProgress, modifier)
@Composable fun AutoHideScrollbar(scope: BoxScope, state: LazyGridState, modifier: Modifier = Modifier) = drawHoverScrollbar(scope, rememberScrollbarAdapter(state), state.isScrollInProgress, modifier)

@Composable private fun drawHoverScrollbar(scope: BoxScope, adapter: ScrollbarAdapter, scrolling: Boolean, modifier: Modifier) {
    val p = DesktopThemeColors.getColors()
    // The remembered source is shared by the hoverable modifier and the hover collector, so both
    // see the same hover events across recompositions.
    val source = remember { MutableInteractionSource() }
    val hovered = source.collectIsHoveredAsState()
    val visible = remember { mutableStateOf(false) }
    // Show while scrolling or hovered, hide 800 ms after both stop.
    LaunchedEffect(scrolling, hovered.value) {
        // A change in either key cancels the running effect, so any new scroll or hover stops a
        // pending hide.
        if (scrolling || hovered.value) visible.value = true else { delay(800); visible.value = false }
    }
    // At zero alpha the bar can still receive pointer input, so hovering where the hidden bar sits
    // shows it again.
    val opacity by animateFloatAsState(if (visible.value) 1f else 0f, animationSpec = tween(220))
    VerticalScrollbar(
        adapter = adapter,
        // The bar fills the whole available height of the box.
        modifier = with(scope) { modifier.align(Alignment.CenterEnd) }.layout { measurable, constraints ->
            val height = if (constraints.hasBoundedHeight) constraints.maxHeight else 0
            // Setting min and max to the same value forces the bar to exactly that height, for
            // example 600 px in a 600 px box, or zero when the height is unbounded.
            val placeable = measurable.measure(constraints.copy(minHeight = height, maxHeight = height))
            layout(placeable.width, placeable.height) { placeable.placeRelative(0, 0) }
        }.alpha(opacity).hoverable(source),
        reverseLayout = false,
        style = ScrollbarStyle(minimalHeight = 24.dp, thickness = 8.dp, shape = RoundedCornerShape(4.dp), hoverDurationMillis = 200, unhoverColor = p.focused, hoverColor = p.textTertiary),
    )
}
