/*
 * Starts a drag. It halts any running offset animation and copies its current value into amount.
 * Then it marks the drag active, so dragging continues from the visible position.
 */
package app.renlevo.desktop.scenes

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class StopAndSyncOffset(
    private val offset: Animatable<Float, AnimationVector1D>,
    private val amount: MutableState<Float>,
    private val active: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope, packedOffset: Long) {
        offset.stop()
        amount.value = offset.value
        active.value = true
    }
}
