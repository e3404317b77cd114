/*
 * Waits for MprisExportWaiter to finish, or gives up after 10 seconds and carries on. It then sets
 * flag to true only if the window is minimized and the resolved close action is HIDE.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.withTimeoutOrNull

class MinimizedWindowWatchdog(
    private val window: WindowState,
    private val flag: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        withTimeoutOrNull(10_000L) { MprisExportWaiter().runSuspend() }
        if (window.isMinimized &&
            CloseBehaviorResolver.resolveCloseAction() == WindowCloseAction.HIDE) {
            flag.value = true
        }
    }
}
