/*
 * Turns blur on or off for the frame's window. Blur is applied only when it is enabled and the
 * platform is supported; otherwise it is removed.
 */
package app.renlevo.desktop

import androidx.compose.ui.window.FrameWindowScope

import app.renlevo.desktop.system.WindowsBlur
import app.renlevo.desktop.system.X11Blur

class WindowBlurApply(
    private val blurEnabled: Boolean,
    private val platformSupported: Boolean,
    private val scope: FrameWindowScope,
) {
    suspend fun runSuspend() {
        // Both the X11 and the Windows helpers are called in each branch, whichever system is
        // running.
        if (blurEnabled && platformSupported) {
            X11Blur.enable(scope.window)
            WindowsBlur.enable(scope.window)
        } else {
            X11Blur.disable(scope.window)
            WindowsBlur.disable(scope.window)
        }
    }
}
