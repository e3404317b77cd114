package app.renlevo.desktop

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import app.renlevo.android.model.SelectionMode

/**
 * Runs [onTap] on a single tap and [onDoubleTap] on a double tap.
 */
fun Modifier.tapGestures(
    onTap: () -> Unit,
    onDoubleTap: () -> Unit,
): Modifier = pointerInput(onTap, onDoubleTap) {
    // Both lambdas are keys, so passing new lambda instances restarts detection and drops any
    // pending double-tap wait.
    detectTapGestures(onDoubleTap = { onDoubleTap() }, onTap = { onTap() })
}

/**
 * A single tap calls [select] with the [SelectionMode] built from Ctrl/Cmd and Shift held at the
 * last press (only for the primary button or an unreported one); a double tap runs [action].
 */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.clickWithKeys(select: (SelectionMode) -> Unit, action: () -> Unit): Modifier = composed {
    // Slots: 0 is Ctrl or Cmd, 1 is Shift, 2 is the primary button. They are written on press and
    // read by TapGestureHandler at tap time, so both must share this one remembered array.
    val modifiers = remember { BooleanArray(3) }
    // The handler is keyed on Unit and never rebuilt, so it reaches the newest callbacks through
    // these states.
    val currentSelect = rememberUpdatedState(select)
    val currentAction = rememberUpdatedState(action)
    onPointerEvent(PointerEventType.Press) {
        val selection = it.keyboardModifiers
        modifiers[0] = selection.isCtrlPressed || selection.isMetaPressed
        modifiers[1] = selection.isShiftPressed
        modifiers[2] = it.button?.let {
            it == PointerButton.Primary
        } ?: true  // no button reported: treated as primary
    }.pointerInput(Unit, remember(currentAction, modifiers, currentSelect) {
        TapGestureHandler(currentAction, modifiers, currentSelect)
    })
}
