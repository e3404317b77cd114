/*
 * Shows a side panel in two forms: a docked column of fixed compact width, and a floating card
 * pinned to the top-right corner. DockedPanelWindowSync draws nothing. It keeps remembered state
 * across recompositions, reports width changes through onWidthChange and reports dismissal through
 * onDismiss. Both visible panels slide in and out horizontally on the right with a 220 ms tween
 * and a fade. Each keeps the last non-NONE tab, so the content stays filled while the exit
 * animation runs. All reads and writes of the remembered state go through the small helpers at the
 * end.
 */
package app.renlevo.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.scenes.PanelTab

@Composable
internal fun DockedPanelWindowSync(
    docked: Boolean,
    startWidth: Dp,
    dismissThreshold: Dp,
    onDismiss: () -> Unit,
    onWidthChange: (Dp) -> Dp,
) {
    // Starts at compactWidth when docked and at 0 when not, and records the width this panel has
    // added to the host so undocking can take it back.
    val width = remember { mutableStateOf(if (docked) SidebarLayout.compactWidth else 0.dp) }
    val dismissed = remember { mutableStateOf(false) }
    val armed = remember { mutableStateOf(false) }
    // Holds the last startWidth seen, so the effect below can compare the previous edge with the
    // new one.
    val offset = remember { mutableStateOf(startWidth) }

    // Runs on first composition and on every startWidth change. The previous value is read before
    // it is overwritten. If docked and SidebarLayout.isInsideDragZone accepts the previous value
    // within dismissThreshold of the new edge, the panel is marked dismissed and onDismiss is
    // called.
    LaunchedEffect(startWidth) {
        val currentWidth = readWidthDp(offset)
        writeWidthDp(offset, startWidth.value)
        if (docked && SidebarLayout.isInsideDragZone(
                edge = startWidth,
                pointerX = currentWidth.dp,
                tolerance = dismissThreshold,
            )
        ) {
            // Set before onDismiss, so a later undock zeroes the width without calling
            // onWidthChange.
            writeDismissedFlag(dismissed, true)
            onDismiss()
        }
    }

    LaunchedEffect(docked) {
        // The first run only arms the effect; later changes of `docked` adjust the width.
        if (!readArmedFlag(armed)) {
            writeArmedFlag(armed, true)
            return@LaunchedEffect
        }
        // On undocking, the width is zeroed. A pending dismissal is consumed instead of shrinking
        // the host. Otherwise a positive stored width is given back negated, e.g. a stored 280 dp
        // calls onWidthChange(-280.dp).
        if (!docked) {
            val currentOffset = readOffsetDp(width)
            writeOffsetDp(width, 0.dp.value)
            if (readDismissedFlag(dismissed)) {
                writeDismissedFlag(dismissed, false)
            } else if (currentOffset > 0f) {
                onWidthChange((-currentOffset).dp)
            }
        } else {
            // On docking, the host is asked to grow by compactWidth, and whatever Dp it returns is
            // stored, since that is what a later undock gives back.
            writeOffsetDp(width, onWidthChange(SidebarLayout.compactWidth).value)
        }
    }
}

@Composable
internal fun DockedSidePanelColumn(
    docked: Boolean,
    side: PanelTab,
    content: @Composable (PanelTab) -> Unit,
) {
    AnimatedVisibility(
        visible = docked,
        enter = slideInHorizontally(animationSpec = tween(220), initialOffsetX = ::slideInOffset) +
            fadeIn(animationSpec = tween(220)),
        exit = slideOutHorizontally(animationSpec = tween(220), targetOffsetX = ::slideOutOffset) +
            fadeOut(animationSpec = tween(220)),
    ) {
        // Remembered inside the animated content, so when side turns NONE the previous tab keeps
        // rendering during the exit animation. If the panel was first composed with NONE, content
        // receives NONE.
        val rememberedSide = remember { mutableStateOf(side) }
        if (side != PanelTab.NONE) {
            writeSide(rememberedSide, side)
        }
        Box(
            Modifier
                .testTag("docked-side-panel")
                .width(SidebarLayout.compactWidth)
                .fillMaxHeight(),
        ) { content(readSide(rememberedSide)) }
    }
}

@Composable
internal fun BoxWithConstraintsScope.FloatingSidePanelCard(
    visible: Boolean,
    side: PanelTab,
    clampedWidth: Dp,
    onClose: () -> Unit,
    content: @Composable (PanelTab) -> Unit,
) {
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.align(Alignment.TopEnd),
        enter = slideInHorizontally(animationSpec = tween(220), initialOffsetX = ::floatingSlideInOffset) +
            fadeIn(animationSpec = tween(220)),
        exit = slideOutHorizontally(animationSpec = tween(220), targetOffsetX = ::floatingSlideOutOffset) +
            fadeOut(animationSpec = tween(220)),
    ) {
        val rememberedSide = remember { mutableStateOf(side) }
        if (side != PanelTab.NONE) {
            writeFloatingSide(rememberedSide, side)
        }
        // Leaves 420 dp for the rest of the window and keeps the card between 220 and 300 dp. For
        // example, a 600 dp max width gives 180, raised to 220; 680 gives 260; 1000 gives 580, cut
        // to 300.
        val panelWidth = (maxWidth - 420.dp).coerceIn(220.dp, 300.dp)
        Box(
            Modifier
                .padding(top = 14.dp, end = 14.dp, bottom = clampedWidth)
                .testTag("floating-side-panel")
                .width(panelWidth)
                .fillMaxHeight()
                .shadow(22.dp, RoundedCornerShape(14.dp), clip = false)
                .clip(RoundedCornerShape(14.dp))
                .border(1.dp, DesktopThemeColors.getColors().borderColor, RoundedCornerShape(14.dp)),
        ) { content(readFloatingSide(rememberedSide))
            // Composed after content, so the round close button is drawn over it at the top-right
            // corner and passes onClose to onPress.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(10.dp)
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(DesktopThemeColors.getColors().buttonBackground)
                    .onPress(onClose),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Close,
                    "Close",
                    Modifier.size(11.dp),
                    tint = DesktopThemeColors.getColors().iconTint,
                )
            }
        }
    }
}

/**
 * Returning the full width shifts the panel right by its own width, so it enters from and leaves
 * toward the right.
 */
private fun slideInOffset(fullWidth: Int): Int = fullWidth
private fun slideOutOffset(fullWidth: Int): Int = fullWidth
private fun floatingSlideInOffset(fullWidth: Int): Int = fullWidth
private fun floatingSlideOutOffset(fullWidth: Int): Int = fullWidth

/**
 * These helpers expose Dp states as raw dp floats and rebuild a Dp with .dp on write; the Boolean
 * and PanelTab helpers pass values straight through.
 */
private fun readOffsetDp(target: MutableState<Dp>): Float =
    target.value.value

private fun writeOffsetDp(target: MutableState<Dp>, value: Float) {
    target.value = value.dp
}

private fun readDismissedFlag(target: MutableState<Boolean>): Boolean = target.value

private fun writeDismissedFlag(target: MutableState<Boolean>, value: Boolean) {
    target.value = value
}

private fun readArmedFlag(target: MutableState<Boolean>): Boolean = target.value

private fun writeArmedFlag(target: MutableState<Boolean>, value: Boolean) {
    target.value = value
}

private fun readWidthDp(target: MutableState<Dp>): Float = target.value.value

private fun writeWidthDp(target: MutableState<Dp>, value: Float) {
    target.value = value.dp
}

private fun readSide(target: MutableState<PanelTab>): PanelTab = target.value

private fun writeSide(target: MutableState<PanelTab>, value: PanelTab) {
    target.value = value
}

private fun readFloatingSide(target: MutableState<PanelTab>): PanelTab = target.value

private fun writeFloatingSide(target: MutableState<PanelTab>, value: PanelTab) {
    target.value = value
}
