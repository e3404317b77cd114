package app.renlevo.desktop.scenes

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** No-op tap handler: detects taps and ignores them. */
internal suspend fun emptyPointerHandler(scope: PointerInputScope) {
    // An empty onTap still claims taps, so they don't reach content underneath.
    scope.detectTapGestures(onTap = { })
}
