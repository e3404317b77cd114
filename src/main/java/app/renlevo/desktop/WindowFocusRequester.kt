package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import java.awt.Window
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay

/**
 * Brings the referenced AWT window to the front and focuses it, only while the counter is
 * non-zero.
 */
class WindowFocusRequester(
    private val windowRef: AtomicReference<Window?>,
    private val counter: MutableState<Int>,
) {
    suspend operator fun invoke() {
        // No focus request is pending while the counter is 0.
        if (counter.value == 0) return
        val window = windowRef.get() ?: return
        // Wait up to 50 × 20 ms for the window to be shown before bringing it forward.
        repeat(50) { if (!window.isShowing) delay(20) }
        // Failures while bringing the window forward are ignored.
        runCatching {
            // The attempt goes ahead even if the window still is not showing after the one-second
            // wait.
            window.toFront()
            window.requestFocus()
        }
    }
}
