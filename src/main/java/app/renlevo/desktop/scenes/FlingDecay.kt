/*
 * Ends a horizontal drag. It projects where the fling would come to rest and picks next, previous
 * or no change from that. It then springs offset out by distance and calls the matching callback,
 * or springs offset back to zero. amount holds the dragged position on entry and is reset here.
 * active is turned off so the drag no longer drives the position.
 */
package app.renlevo.desktop.scenes

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.calculateTargetValue
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import app.renlevo.android.model.SwipeClassifier
import app.renlevo.desktop.player.DesktopPlaybackState
import kotlinx.coroutines.CoroutineScope

class FlingDecay(
    private val offset: Animatable<Float, AnimationVector1D>,
    private val decay: DecayAnimationSpec<Float>,
    private val distance: Float,
    private val player: DesktopPlaybackState,
    private val onNext: (() -> Unit)?,
    private val trackId: String,
    private val onPrevious: (() -> Unit)?,
    private val amount: MutableState<Float>,
    private val active: MutableState<Boolean>,
    private val pendingText: MutableState<String?>,
    private val label: MutableState<String?>,
) {
    suspend operator fun invoke(scope: CoroutineScope, velocity: Float) {
        val start = amount.value
        // Starts offset at the position where the drag stopped, so the animation carries on from
        // there without a jump.
        offset.snapTo(start)
        active.value = false
        // This is the resting point if the fling decayed freely, for example a start of -40 plus
        // the leftward decay distance. Classifying this point instead of the raw drag lets a short
        // fast flick count as a swipe.
        val target = decay.calculateTargetValue(start, velocity)
        val swipeDirection = SwipeClassifier.classify(
            totalHorizontal = target,
            totalVertical = 0f,
            orientation = SwipeClassifier.Orientation.HORIZONTAL,
            maxWidth = 0f,
            threshold = distance,
        )
        val hasNext = player.queue.getOrNull(player.index + 1) != null
        // Switching to the previous track is only offered within the first 3 seconds of playback
        val hasPrevious = player.queue.getOrNull(player.index - 1) != null && player.positionMs <= 3_000L
        // offset now carries the visible position, so the drag amount goes back to zero before any
        // animation runs.
        amount.value = 0f
        // A negative direction means a leftward swipe. It only moves on when a track follows in
        // the queue.
        if (swipeDirection < 0 && hasNext && onNext != null) {
            // pendingText and label are set to trackId before the track change, so later steps can
            // tell this change came from the swipe.
            pendingText.value = trackId
            label.value = trackId
            offset.animateTo(-distance, spring(stiffness = Spring.StiffnessMediumLow))
            onNext()
        } else if (swipeDirection > 0 && hasPrevious && onPrevious != null) {
            pendingText.value = trackId
            label.value = trackId
            offset.animateTo(distance, spring(stiffness = Spring.StiffnessMediumLow))
            onPrevious()
        } else if (swipeDirection > 0 && onPrevious != null) {
            offset.animateTo(0f, spring(stiffness = Spring.StiffnessMediumLow))
            onPrevious()
        } else {
            offset.animateTo(0f, spring(stiffness = Spring.StiffnessMediumLow))
        }
    }
}
