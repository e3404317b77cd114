/*
 * Calls restoreWindowState with the window, the restore setting and the three shared states, but
 * only when title holds a non-null value. While title is null, nothing happens.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.WindowState

class PendingWindowUpdate(
    private val title: State<String?>,
    private val window: WindowState,
    private val restore: Boolean,
    private val visibleFlag: MutableState<Boolean>,
    private val focusFlag: MutableState<Boolean>,
    private val counter: MutableState<Int>,
) {
    suspend operator fun invoke() {
        if (title.value != null) {
            restoreWindowState(window, restore, visibleFlag, focusFlag, counter)
        }
    }
}
