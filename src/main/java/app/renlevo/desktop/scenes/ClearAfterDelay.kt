/*
 * Clears a shown text string and hides it by fading the alpha. A text that does not match expected
 * is removed at once with no fade. The expected text stays visible for 1.5 seconds first.
 */
package app.renlevo.desktop.scenes

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class ClearAfterDelay(
    private val expected: String,
    private val alpha: Animatable<Float, AnimationVector1D>,
    private val text: MutableState<String?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A null text means nothing is shown, so there is nothing to clear or fade.
        val current = text.value ?: return
        if (current != expected) {
            alpha.snapTo(0f)
            text.value = null
            return
        }
        // Nothing is cleared if the text changes during this wait, so a newer text stays on
        // screen.
        delay(1500)
        // Only clear the text if it was not replaced while waiting
        if (text.value == current) {
            text.value = null
            alpha.animateTo(0f, spring(stiffness = Spring.StiffnessMediumLow))
        }
    }
}
