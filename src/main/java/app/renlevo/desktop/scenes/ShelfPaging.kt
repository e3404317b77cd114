/*
 * Pages a horizontal lazy strip one page per click, using arrows that appear over it on hover.
 * PagedShelfRow passes its LazyListState both to a LazyRow and to ShelfPagingBox, so the arrows
 * read the same scroll position the row renders. ShelfPagingBox turns the list's layout info into
 * a ShelfGeometry. It asks ArrowCalculator which directions may page and combines that with the
 * list's own canScroll flags. A click reads the geometry current at that moment, gets a target
 * offset from ArrowCalculator.stepWithin and scrolls by the difference in a coroutine, jumping in
 * compact mode and animating otherwise.
 */
package app.renlevo.desktop.scenes

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.ArrowCalculator
import app.renlevo.android.model.ArrowCalculator.Arrows
import app.renlevo.android.model.ArrowCalculator.Direction
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.isCompactLocal
import app.renlevo.desktop.onPress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * LazyRow with hover scroll arrows that page it one page at a time. The
 * caller supplies the per-item rendering via [content].
 */
@Composable
internal fun PagedShelfRow(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    content: LazyListScope.() -> Unit,
) {
    // The box and the LazyRow get the same state object; with two different states the arrows
    // would measure one list and scroll another.
    ShelfPagingBox(
        state = state,
        modifier = modifier,
    ) {
        LazyRow(
            state = state,
            contentPadding = contentPadding,
            reverseLayout = false,
            horizontalArrangement = horizontalArrangement,
            content = content,
        )
    }
}

/**
 * Box with hover paging arrows over a strip driven by [state]. An arrow shows
 * while hovered and the strip can scroll that way; a click scrolls one page.
 */
@Composable
internal fun ShelfPagingBox(
    state: LazyListState,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Hover is tracked on the whole box, so the arrows can appear while the pointer is anywhere
    // over the strip.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // Derived from the layout info; feeds both arrow visibility and paging.
    val pageInfo = remember(state) { derivedStateOf { state.pageInfo() } }
    // An arrow shows only if ArrowCalculator allows that direction and the list's
    // canScrollBackward or canScrollForward also agrees; either one being false hides it.
    // remember(state) rebuilds this when a different state is passed.
    val canPage = remember(state) {
        derivedStateOf {
            val info = pageInfo.value
            val arrows = ArrowCalculator.arrowsFor(info.offset, info.visibleWidth, info.contentWidth)
            Arrows(
                left = arrows.left && state.canScrollBackward,
                right = arrows.right && state.canScrollForward,
            )
        }
    }
    // The scope belongs to this composition, so a paging scroll still running is cancelled when
    // the box leaves the composition.
    val scope = rememberCoroutineScope()
    // Read during composition and passed to scrollPage as its instant flag, so compact layouts
    // jump a page without animation.
    val isCompact = isCompactLocal.current
    Box(
        modifier = modifier.hoverable(source),
        contentAlignment = Alignment.TopStart,
    ) {
        // Content is emitted first, so the two arrows, which come later in the Box, are drawn
        // above the strip.
        content()
        // The click lambda reads pageInfo.value when it runs, so each step starts from the offset
        // at click time rather than from the last recomposition.
        ShelfPagingArrow(
            direction = Direction.BACKWARD,
            visible = hovered && canPage.value.left,
            onClick = { pageInfo.value.scrollPage(scope, state, Direction.BACKWARD, isCompact) },
        )
        ShelfPagingArrow(
            direction = Direction.FORWARD,
            visible = hovered && canPage.value.right,
            onClick = { pageInfo.value.scrollPage(scope, state, Direction.FORWARD, isCompact) },
        )
    }
}

@Composable
private fun BoxScope.ShelfPagingArrow(
    direction: Direction,
    visible: Boolean,
    onClick: () -> Unit,
) {
    val colors = DesktopThemeColors.current
    val forward = direction == Direction.FORWARD
    // The same label serves as the tooltip text and as the icon's content description.
    val label = if (forward) "Scroll right" else "Scroll left"
    // Fades in and out over 140 ms each; the alignment pins the backward arrow to the left edge
    // and the forward arrow to the right, vertically centred.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(140, easing = EaseInOut), initialAlpha = 0f),
        exit = fadeOut(tween(140, easing = EaseInOut), targetAlpha = 0f),
        modifier = Modifier
            .align(if (forward) Alignment.CenterEnd else Alignment.CenterStart)
            .padding(horizontal = Dimens.Spacing.inset, vertical = 0.dp),
    ) {
        Tooltip(label) {
            // This builds a 30 dp circular button. The shadow comes before clip, so clipping does
            // not cut it off, and onPress is applied last on the clipped circle.
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .shadow(
                        elevation = 6.dp,
                        shape = CircleShape,
                        ambientColor = Color.Black.copy(alpha = 0.25f),
                        spotColor = Color.Black.copy(alpha = 0.25f),
                    )
                    .clip(CircleShape)
                    .background(colors.elevated)
                    .border(1.dp, colors.textTertiary.copy(alpha = 0.25f), CircleShape)
                    .onPress(onClick),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = if (forward) Icons.Filled.ChevronRight else Icons.Filled.ChevronLeft,
                    contentDescription = label,
                    modifier = Modifier.size(18.dp),
                    tint = colors.accentSolid,
                )
            }
        }
    }
}

/**
 * Rebuilds ShelfGeometry from the current layoutInfo. Because this read happens inside
 * derivedStateOf, pageInfo follows scrolling and layout changes.
 */
private fun LazyListState.pageInfo(): ShelfGeometry =
    ShelfGeometry.fromLayout(layoutInfo)

/** Scroll one page in [direction]; [instant] jumps there, otherwise the
 *  scroll animates with a tween. */
private fun ShelfGeometry.scrollPage(
    scope: CoroutineScope,
    state: LazyListState,
    direction: Direction,
    instant: Boolean,
) {
    // Example: with offset 400 and a stepWithin result of 900, delta is 500 px forward; a target
    // below offset gives a negative delta and scrolls backward.
    val target = ArrowCalculator.stepWithin(offset, visibleWidth, contentWidth, direction)
    scope.launch {
        // scrollBy and animateScrollBy take relative pixel amounts, so the absolute target is
        // turned into a difference from the offset captured at click time.
        val delta = (target - offset).toFloat()
        // instant comes from isCompact. scrollBy moves the list in one step, while animateScrollBy
        // runs an eased 250 ms tween.
        if (instant) {
            state.scrollBy(delta)
        } else {
            state.animateScrollBy(delta, tween(250, easing = EaseInOut))
        }
    }
}
