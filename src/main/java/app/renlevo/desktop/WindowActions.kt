package app.renlevo.desktop

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowState

/** The main window's size on first start, and the smallest it may be made. */
val DefaultWindowSize: DpSize = DpSize(1000.dp, 680.dp)

fun defaultWindowSize(): DpSize = DefaultWindowSize

/**
 * Brings the main window back: visible, out of the minimised state when [restored], and asked
 * for focus; [raise] counts the requests so the window raises itself again for each.
 */
fun showMainWindow(
    windowState: WindowState,
    restored: Boolean,
    visible: MutableState<Boolean>,
    focus: MutableState<Boolean>,
    raise: MutableState<Int>,
) {
    visible.value = true
    if (restored) windowState.isMinimized = false
    focus.value = true
    raise.value += 1
}

/** [showMainWindow] for an effect, once a title is known (see [PendingWindowUpdate]). */
suspend fun restoreWindowState(
    windowState: WindowState,
    restored: Boolean,
    visible: MutableState<Boolean>,
    focus: MutableState<Boolean>,
    raise: MutableState<Int>,
) = showMainWindow(windowState, restored, visible, focus, raise)

/** [base] that runs [onClick] when the mouse button goes down on it, as window buttons do. */
fun mousePressed(base: Modifier, onClick: () -> Unit): Modifier =
    base.pointerInput(onClick) { detectTapGestures(onPress = { onClick() }) }
