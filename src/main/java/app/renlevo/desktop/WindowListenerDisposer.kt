/*
 * On dispose, removes the listener, cast to WindowListener, from the scope's AWT window so that it
 * stops receiving window events.
 */
package app.renlevo.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.WindowListener

class WindowListenerDisposer(
    private val scope: FrameWindowScope,
    private val listener: ActivationListener,
) : DisposableEffectResult {
    override fun dispose() {
        scope.window.removeWindowListener(listener as WindowListener)
    }
}
