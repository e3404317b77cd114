package app.renlevo.desktop.scenes

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/**
 * Springs [animatable] back to 0 with the default damping and a stiffness of 400.
 */
internal suspend fun resetToZero(animatable: Animatable<Float, AnimationVector1D>) {
    // Stiffness 400 is Spring.StiffnessMediumLow; the default damping ratio gives no overshoot
    // past 0.
    animatable.animateTo(
        targetValue = 0f,
        animationSpec = spring(
            stiffness = 400f,
        ),
    )
}
