package app.renlevo.desktop.system

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.awt.Window

/**
 * Keeps the main window on a screen once it shows: a frame that no longer fits the usable area
 * (a display was removed or shrank since the frame was saved) is brought back onto it, and what
 * was done is logged to standard error.
 */
object WindowPlacementLog {
    fun rescueAfterShow(window: Window, state: WindowState) {
        if (state.placement != WindowPlacement.Floating) return
        val screen = usableScreenArea() ?: return
        val b = window.bounds
        val actual = WindowRect(b.x.dp, b.y.dp, b.width.dp, b.height.dp)
        val minimum = DpSize(window.minimumSize.width.dp, window.minimumSize.height.dp)
        val canMove = rescueMayMove(System.getenv("WAYLAND_DISPLAY"), actual, screen)
        val fixed = rescueFrame(actual, screen, minimum, canMove) ?: return
        System.err.println("RenleVo: window frame $actual does not fit the screen $screen; moved to $fixed")
        state.position = WindowPosition(fixed.x, fixed.y)
        state.size = DpSize(fixed.width, fixed.height)
    }
}
