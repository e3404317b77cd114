package app.renlevo.desktop

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.renlevo.android.model.SelectionMode

/**
 * Tap handler for [clickWithKeys]: a double tap runs the latest [action]; a single tap passes the
 * flags recorded at the last press to the latest [select].
 */
internal class TapGestureHandler(
    private val action: State<() -> Unit>,
    private val modifiers: BooleanArray,
    private val select: State<(SelectionMode) -> Unit>,
) : PointerInputEventHandler {
    /**
     * Only the single tap checks the primary-button flag; a double tap runs action for any button.
     * Because onDoubleTap is set, the single tap fires only after the double-tap timeout.
     */
    override suspend fun PointerInputScope.invoke(): Unit = detectTapGestures(onDoubleTap = { getAction(action)() }) {
        if (modifiers[2]) getSelect(select)(SelectionMode.fromModifiers(modifiers[0], modifiers[1]))
    }
}

// Read the current callbacks at tap time.
private fun getAction(action: State<() -> Unit>): () -> Unit = action.value

private fun getSelect(select: State<(SelectionMode) -> Unit>): (SelectionMode) -> Unit = select.value
