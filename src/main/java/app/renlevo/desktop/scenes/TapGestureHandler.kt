package app.renlevo.desktop.scenes

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Consumes tap gestures on the surrounding pointer area without acting on them.
 */
object TapGestureHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The empty onTap still makes detectTapGestures consume taps, so they never reach elements
        // underneath.
        detectTapGestures(onTap = { _ -> })
    }
}
