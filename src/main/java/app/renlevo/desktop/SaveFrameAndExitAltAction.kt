/*
 * Holds the four arguments of saveFrameAndExit and passes them on unchanged each time it is
 * invoked as a () -> Unit or through runSaveFrameAndExit.
 */
package app.renlevo.desktop

import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState

import app.renlevo.desktop.data.WindowFrameStore

class SaveFrameAndExitAltAction(
    private val viewModel: AppState,
    private val applicationScope: ApplicationScope,
    private val windowState: WindowState,
    private val store: WindowFrameStore,
) : () -> Unit {
    fun runSaveFrameAndExit() {
        saveFrameAndExit(viewModel, applicationScope, windowState, store)
    }

    override fun invoke() {
        runSaveFrameAndExit()
    }
}
