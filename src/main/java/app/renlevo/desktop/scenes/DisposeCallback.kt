/*
 * A DisposableEffectResult whose dispose runs the stored onDispose callback only while the shared
 * flag state reads true.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class DisposeCallback(
    private val onDispose: () -> Unit,
    private val flag: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        if (flag.value) onDispose()
    }
}
