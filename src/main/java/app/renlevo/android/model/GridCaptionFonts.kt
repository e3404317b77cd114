/*
 * Fixed title/subtitle size pairs for grid captions; the medium pair is private and reachable only
 * through defaultSpec, while compactSpec returns the small pair.
 */
package app.renlevo.android.model

/** Title and subtitle font sizes for a grid caption. */
data class GridCaptionFonts(val title: Float, val subtitle: Float) {
    companion object {
        val SMALL = GridCaptionFonts(title = 13f, subtitle = 11f)

        val LARGE = GridCaptionFonts(title = 15f, subtitle = 13f)

        private val MEDIUM = GridCaptionFonts(title = 14f, subtitle = 12f)

        fun defaultSpec(): GridCaptionFonts = MEDIUM

        fun compactSpec(): GridCaptionFonts = SMALL
    }
}
