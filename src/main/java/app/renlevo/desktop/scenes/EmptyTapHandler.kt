/*
 * Installs a tap detector whose onTap lambda ignores the tap position; the object is private, so
 * only this file can use it.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes taps without acting on them. */
private object EmptyTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { _ -> })
    }
}
