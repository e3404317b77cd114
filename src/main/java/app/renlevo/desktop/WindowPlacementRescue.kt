/*
 * When run, passes the frame's AWT window and its window state to
 * WindowPlacementLog.rescueAfterShow.
 */
package app.renlevo.desktop

import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState

import app.renlevo.desktop.system.WindowPlacementLog

class WindowPlacementRescue(
    private val scope: FrameWindowScope,
    private val state: WindowState,
) {
    suspend fun runSuspend() {
        WindowPlacementLog.rescueAfterShow(scope.window, state)
    }
}
