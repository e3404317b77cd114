package app.renlevo.desktop

import app.renlevo.android.model.ArtworkLook
import app.renlevo.android.model.CoverShape

/**
 * The desktop's artwork-look state.
 *
 *  - [lookRaw] is the saved look (an [ArtworkLook] name); null means no
 *    look is saved.
 *  - [strength] is the look's intensity.
 *  - [treatment] is the cover shape that [isApplied] checks the saved
 *    look against.
 */
data class ArtworkLookState(
    private val lookRaw: String? = null,
    val strength: Double = 0.5,
    private val treatment: CoverShape = CoverShape.defaultValue()
) {
    /**
     * Is the saved [lookRaw] applicable to the [shape] it renders in?
     * See [ArtworkLook.isApplicable].
     */
    fun isApplicableTo(shape: CoverShape): Boolean =
        ArtworkLook.isApplicable(shape, lookRaw)

    /**
     * Is the saved [lookRaw] applicable to the [treatment] shape?
     */
    fun isApplied(): Boolean =
        isApplicableTo(treatment)
}
