package app.renlevo.desktop.scenes

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** No-op tap handler: detects taps and ignores them. */
internal suspend fun noOpTapHandler(scope: PointerInputScope) {
    // The tap detector consumes taps even though the callback does nothing.
    scope.detectTapGestures(onTap = { })
}
