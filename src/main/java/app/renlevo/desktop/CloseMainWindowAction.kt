/*
 * Wraps a call to closeMainWindow in a no-argument function object. It captures the view model,
 * window state, application scope, frame store and flag, so the whole close step can be passed
 * wherever a callback is expected.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState

import app.renlevo.desktop.data.WindowFrameStore

class CloseMainWindowAction(
    private val viewModel: AppState,
    private val windowState: WindowState,
    private val applicationScope: ApplicationScope,
    private val store: WindowFrameStore,
    private val flag: MutableState<Boolean>,
) : () -> Unit {
    fun runCloseMainWindow() {
        closeMainWindow(viewModel, windowState, applicationScope, store, flag)
    }

    override fun invoke() {
        runCloseMainWindow()
    }
}
