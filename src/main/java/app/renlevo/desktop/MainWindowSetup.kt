/*
 * Prepares the main frame: it publishes the AWT window through the shared reference, sets a
 * minimum size, installs a drop target and logs whether that worked.
 */
package app.renlevo.desktop

import androidx.compose.ui.window.FrameWindowScope

import java.awt.Dimension
import java.awt.Window
import java.util.concurrent.atomic.AtomicReference

class MainWindowSetup(
    private val windowRef: AtomicReference<Window?>,
    private val scope: FrameWindowScope,
) {
    suspend fun runSuspend() {
        windowRef.set(scope.window)
        // The minimum size is the default window size, with each Dp value cut down to a whole
        // number by toInt.
        scope.window.minimumSize = Dimension(
            defaultWindowSize().width.value.toInt(),
            defaultWindowSize().height.value.toInt(),
        )
        val installed = installDropTarget(scope.window)
        DndDebugLog.log("accept-splice installed=$installed")
    }
}
