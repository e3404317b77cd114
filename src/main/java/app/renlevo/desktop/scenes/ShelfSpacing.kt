package app.renlevo.desktop.scenes

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.Dimens

/**
 * Vertical spacing below Home sections. [spacingFor] keeps the per-section spacing policy in
 * one place so shelf composables stay consistent.
 */
object ShelfSpacing {
    /** Spacing below standard cover shelves. */
    val defaultSpacing: Dp = Dimens.shelfSpacing

    /** Full-width sections that use [Dimens.featuredShelfSpacing]. */
    private val FULL_WIDTH_KINDS = setOf(
        HomeSection.YEAR_IN_REVIEW,
        HomeSection.HERO,
        HomeSection.QUICK_PLAY,
    )

    /**
     * The spacing below [section]:
     *
     * - Full-width sections (Year In Review, Hero, Quick Play) use the featured spacing.
     * - Custom rows get no extra spacing.
     * - All other sections use [defaultSpacing].
     *
     * Suitable for [withBottomSpacing].
     */
    fun spacingFor(section: HomeSection): Dp = when {
        // A section in this set takes featured spacing even if a later rule would also match.
        section in FULL_WIDTH_KINDS -> Dimens.featuredShelfSpacing
        // Zero spacing still lets withBottomSpacing honour the parent's minimum height.
        section == HomeSection.CUSTOM_ROWS -> 0.dp
        else -> defaultSpacing
    }
}
