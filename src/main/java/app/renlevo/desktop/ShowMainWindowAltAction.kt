/*
 * Forwards its five captured values to showMainWindow. Because invoke delegates to
 * runShowMainWindow, the object can serve directly as a () -> Unit handler.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

class ShowMainWindowAltAction(
    private val windowState: WindowState,
    private val restored: Boolean,
    private val flagA: MutableState<Boolean>,
    private val flagB: MutableState<Boolean>,
    private val counter: MutableState<Int>,
) : () -> Unit {
    fun runShowMainWindow() {
        showMainWindow(windowState, restored, flagA, flagB, counter)
    }

    override fun invoke() {
        runShowMainWindow()
    }
}
