package app.renlevo.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.renlevo.android.model.CoverLayerStack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Drives one page switch on top of [model].
 *
 * The model already holds the target pages; this only animates the change.
 * FADE fades the new top page in, or fades the old pages out when the model
 * is empty; CUT swaps the pages instantly; NONE does nothing.
 *
 * A generation counter keeps a stale fade-in from touching the model after a
 * newer switch has started.
 */
class PageSwitcher<V>(
    val model: CoverLayerStack<V>,
) {
    /** Pages currently shown, top-most last. */
    var pages by mutableStateOf<List<CoverLayerStack.Layer<V>>>(model.layers)

    /** Pages leaving via fade-out; cleared once the fade ends. */
    var leaving by mutableStateOf<List<CoverLayerStack.Layer<V>>>(emptyList())

    /** Shared alpha of the [leaving] pages, faded from 1f to 0f. */
    val alpha = Animatable(1f)

    /** Per-page alpha of pages fading in, keyed by page id. */
    val fadeAnimations = HashMap<Int, Animatable<Float, AnimationVector1D>>()

    /** Bumps on every CUT or FADE switch; stale tweens compare and bail. */
    private var generation = 0

    /**
     * Performs one page switch to the pages the model now holds; [kind]
     * decides how the change is animated.
     */
    fun transition(
        scope: CoroutineScope,
        kind: CoverLayerStack.TransitionKind,
    ) {
        // Captured before any branch reassigns pages; the fade-out keeps drawing these and later
        // compares them by identity.
        val oldPages = pages
        when (kind) {
            CoverLayerStack.TransitionKind.NONE -> Unit
            CoverLayerStack.TransitionKind.CUT -> {
                // Swap the pages instantly and forget any running fades.
                generation++
                fadeAnimations.clear()
                leaving = emptyList()
                pages = model.layers
            }
            CoverLayerStack.TransitionKind.FADE -> {
                // Bumping here makes any fade-in still running bail at its completion, so it
                // cannot trim the model.
                generation++
                val gen = generation
                val layers = model.layers

                if (layers.isNotEmpty()) {
                    // Fade the new top page in, then settle the model unless a
                    // newer switch has started meanwhile.
                    val fresh = layers.last()
                    val freshId = fresh.id
                    val freshAlpha = Animatable(0f)
                    fadeAnimations[freshId] = freshAlpha
                    // Set before the tween starts so the new page is drawn at alpha 0 on top of
                    // the old pages, which stay visible beneath it.
                    pages = layers
                    scope.launch {
                        freshAlpha.animateTo(1f, sharedFadeSpec)
                        if (gen != generation) return@launch
                        // Lower pages leave the model only after the fade-in has completed.
                        model.keepTopLayerOnly()
                        pages = model.layers
                        // Forget alphas of pages that are no longer shown.
                        fadeAnimations.keys.retainAll(pages.map { it.id }.toSet())
                        leaving = emptyList()
                    }
                } else {
                    // Nothing left to show: fade the old pages out, then clear
                    // them unless a newer switch has replaced them.
                    leaving = oldPages
                    fadeAnimations.clear()
                    pages = emptyList()
                    scope.launch {
                        // A previous fade-out may have left the shared alpha at 0f, so each
                        // fade-out restarts from fully opaque.
                        alpha.snapTo(1f)
                        alpha.animateTo(0f, sharedFadeSpec)
                        // Identity check: clears only if no later switch has put another list into
                        // leaving; after a CUT or a newer fade-out this completion does nothing.
                        if (leaving === oldPages) leaving = emptyList()
                    }
                }
            }
        }
    }

    companion object {
        /** Shared fade spec: 600 ms, ease-in-out. */
        val sharedFadeSpec: TweenSpec<Float> =
            tween<Float>(
                durationMillis = 600,
                easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f),
            )
    }
}
