/*
 * Runs detectTapGestures with an onTap lambda that does nothing, so a recognised tap triggers no
 * action; the object is private to this file.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes taps without acting on them. */
private object IgnoreTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { })
    }
}
