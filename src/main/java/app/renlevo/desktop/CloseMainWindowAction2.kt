/*
 * Holds the five values that closeMainWindow needs, so the close can be run later as a no-argument
 * call that forwards them unchanged and in the same order.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import app.renlevo.desktop.data.WindowFrameStore

class CloseMainWindowAction2(
    private val controller: AppState,
    private val window: WindowState,
    private val scope: ApplicationScope,
    private val store: WindowFrameStore,
    private val flag: MutableState<Boolean>,
) {
    operator fun invoke() {
        closeMainWindow(controller, window, scope, store, flag)
    }
}
