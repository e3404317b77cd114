package app.renlevo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CropSquare
import androidx.compose.material.icons.filled.Minimize
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.VerticalSplit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

import app.renlevo.desktop.system.inWindowUnits

/*
 * Visual chrome for the desktop window: the custom title bar, the
 * minimise / maximise / close buttons, and the resize grip.
 */

/** Height of the title bar. */
val TitleBarHeight: Dp = 38.dp

/**
 * Custom title bar painted across the top of the window. When
 * [transparent] is `true` the bar drops its background.
 */
@Composable
fun FrameWindowScope.AppTitleBar(
    windowState: WindowState,
    onClose: () -> Unit,
    sidebarVisible: Boolean = true,
    onToggleSidebar: (() -> Unit)? = null,
    onTuiClick: (() -> Unit)? = null,
    transparent: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Colours come from the current DesktopThemeColors value; colors.chrome is used only when the
    // bar is not transparent, and colors.textSecondary is always used for the title text.
    val colors = DesktopThemeColors.current
    // Wrapping the whole bar in WindowDraggableArea makes any part of it not taken by a button act
    // as a handle for moving the window.
    WindowDraggableArea(modifier = modifier) {
        // The children are placed with align inside this one Box, not laid out in a row, so the
        // title stays centred however many buttons appear at either edge.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(TitleBarHeight)
                .then(
                    if (transparent) Modifier else Modifier.background(colors.chrome)
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // The sidebar button appears only when a callback is given. Its icon stays the same,
            // and only its description follows sidebarVisible.
            if (onToggleSidebar != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .padding(start = 8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    WindowButton(
                        icon = Icons.Filled.VerticalSplit,
                        contentDescription = if (sidebarVisible) "Hide sidebar" else "Show sidebar",
                        onClick = onToggleSidebar,
                    )
                }
            }
            Text(
                text = "RenleVo",
                color = colors.textSecondary,
                style = AppTypography.titleBar,
                modifier = Modifier.align(Alignment.Center),
            )
            // From left to right this row shows minimise, maximise, the optional TUI button, then
            // close, spaced 8dp apart and inset 8dp from the right edge.
            Row(
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // remember keyed on windowState keeps the same lambda across recompositions and
                // builds a new one only when a different WindowState is passed in.
                val minimize = remember(windowState) { { minimizeWindow(windowState) } }
                WindowButton(
                    icon = Icons.Filled.Minimize,
                    contentDescription = "Minimise",
                    onClick = minimize,
                )
                val toggleMax = remember(windowState) { { toggleMaximize(windowState) } }
                WindowButton(
                    icon = Icons.Filled.CropSquare,
                    contentDescription = "Maximise",
                    onClick = toggleMax,
                )
                // The TUI button is left out entirely when onTuiClick is null, so close then
                // follows maximise directly.
                if (onTuiClick != null) {
                    WindowButton(
                        icon = Icons.Filled.Terminal,
                        contentDescription = "TUI",
                        onClick = onTuiClick,
                    )
                }
                // Passing destructive here gives this button the destructive hover colour and a
                // white icon in place of the focused colour.
                WindowButton(
                    icon = Icons.Filled.Close,
                    contentDescription = "Close",
                    destructive = true,
                    onClick = onClose,
                )
            }
        }
    }
}

/**
 * Draws a 24dp circular icon button whose fill and icon tint follow the pointer hovering over it,
 * and passes the click handler through mousePressed.
 */
@Composable
fun WindowButton(
    icon: ImageVector,
    contentDescription: String,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = DesktopThemeColors.current
    // The interaction source is remembered so the hover state survives recomposition; a new source
    // on each pass would lose it.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // The destructive case is checked first, so a hovered close button takes colors.destructive. A
    // button that is not hovered, destructive or not, shows colors.focused at half alpha.
    val bg = when {
        hovered && destructive -> colors.destructive
        hovered -> colors.focused
        else -> colors.focused.copy(alpha = 0.5f)
    }
    val tint = when {
        hovered && destructive -> Color.White
        else -> colors.textPrimary
    }
    // size comes before clip and background, so the fill is painted as a 24dp circle.
    val buttonModifier = mousePressed(
        base = Modifier
            .size(24.dp)
            .clip(CircleShape)
            .background(bg)
            .hoverable(interactionSource = interactionSource),
        onClick = onClick,
    )
    Box(
        modifier = buttonModifier,
        // Centres the icon within the circular button.
        contentAlignment = Alignment.Center,
    ) {
        // A 13dp icon in the 24dp circle leaves 5.5dp of fill on each side.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = tint,
            modifier = Modifier.size(13.dp),
        )
    }
}

/**
 * Draws an 18dp square that resizes the window by dragging, changing width and height
 * independently.
 */
@Composable
fun ResizeGrip(windowState: WindowState, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    Box(
        modifier = modifier
            .size(18.dp)
            .pointerInput(Unit) {
                // Grows or shrinks the window by the drag distance, never below the default size.
                detectDragGestures { change, drag ->
                    change.consume()
                    // The drag in pixels is turned into dp with the current density, then passed
                    // through inWindowUnits before it is added. For example, at density 2 a 20px
                    // rightward drag becomes 10.dp. A leftward drag that would take the width
                    // below DefaultWindowSize.width is raised back to it, and the height is
                    // clamped in the same way on its own.
                    windowState.size = DpSize(
                        width = (windowState.size.width + with(density) { drag.x.toDp() }.inWindowUnits())
                            .coerceAtLeast(DefaultWindowSize.width),
                        height = (windowState.size.height + with(density) { drag.y.toDp() }.inWindowUnits())
                            .coerceAtLeast(DefaultWindowSize.height),
                    )
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The empty child fills the grip and draws nothing, so the grip works as an invisible
        // target for dragging.
        Box(Modifier.fillMaxSize())
    }
}

// ── Window action helpers ──────────────────────────────────────────

private fun minimizeWindow(windowState: WindowState) {
    // Only sets minimised to true; nothing in this code clears it again.
    windowState.isMinimized = true
}

private fun toggleMaximize(windowState: WindowState) {
    // Only Maximized switches back to Floating. Any other placement, Fullscreen included, becomes
    // Maximized.
    windowState.placement = if (windowState.placement == WindowPlacement.Maximized) {
        WindowPlacement.Floating
    } else {
        WindowPlacement.Maximized
    }
}
