/*
 * Reacts to a track change by sliding offset in from distance on one side back to zero. A change
 * that was already shown, is flagged as pending, or is ruled out by the two flags gets no slide.
 * lastSwipe keeps the previous index and id, so each call compares against the last track it saw.
 */
package app.renlevo.desktop.scenes

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import app.renlevo.android.model.DirectionResolver
import app.renlevo.android.model.ImplicationRules
import app.renlevo.desktop.player.DesktopPlaybackState
import kotlinx.coroutines.CoroutineScope

class SwipeTrackChange(
    private val player: DesktopPlaybackState,
    private val trackId: String,
    private val firstFlag: Boolean,
    private val secondFlag: Boolean,
    private val distance: Float,
    private val offset: Animatable<Float, AnimationVector1D>,
    private val lastSwipe: MutableState<Pair<Int, String>>,
    private val pendingText: MutableState<String?>,
    private val label: MutableState<String?>,
    private val animating: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val (previousIndex, previousId) = lastSwipe.value
        // The pair is stored before any early return, so the next call always compares against
        // this track.
        lastSwipe.value = player.index to trackId
        // A set pendingText means this change is not animated here.
        if (pendingText.value != null) return
        // A label that matches the previous id is cleared and used up, so the next change can
        // animate again.
        if (previousId != null && previousId == label.value) {
            label.value = null
            return
        }
        if (ImplicationRules.implies(firstFlag, secondFlag)) return
        // NEXT snaps offset to +distance and PREVIOUS to -distance. With distance 400, a next
        // track starts at 400 and springs to 0. NONE leaves everything as it is.
        val target = when (DirectionResolver.resolveDirection(previousIndex, previousId, player.index, trackId)) {
            DirectionResolver.SwipeDirection.NEXT -> distance
            DirectionResolver.SwipeDirection.PREVIOUS -> -distance
            DirectionResolver.SwipeDirection.NONE -> return
        }
        animating.value = true
        try {
            // Start from the side the new track comes from and slide it into place
            offset.snapTo(target)
            offset.animateTo(0f, spring(stiffness = Spring.StiffnessMediumLow))
        } finally {
            animating.value = false
        }
    }
}
