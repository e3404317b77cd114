package app.renlevo.android.model

import kotlin.math.min

/**
 * Visual-priority eviction policy for the track row's right side. Order
 * (remove FIRST → LAST): rating → playcount → badge (full → compact → none) →
 * favorite and download together.
 */
object TrackRowLayout {
    const val KEEP_MAX_WIDTH = 160.0

    /**
     * A measured 200.0 becomes 160.0; smaller values pass through unchanged.
     */
    fun clampWidth(measured: Double): Double = min(measured, KEEP_MAX_WIDTH)

    /**
     * The eviction ladder for [config] — the first variant whose total width ≤ budget
     * is the one rendered. Index 0 = full set, last = minimal. Read its order
     * top-down to get the removal priority.
     */
    fun variantsOf(config: TrackRowAccessories): List<TrackRowAccessories> {
        val noRating = config.copy(rating = false)
        val noPlay = noRating.copy(playCount = false)
        val compactBadge =
            if (noPlay.badge == TrackRowAccessories.BadgeStyle.FULL)
                noPlay.copy(badge = TrackRowAccessories.BadgeStyle.COMPACT) else noPlay
        val noBadge = compactBadge.copy(badge = TrackRowAccessories.BadgeStyle.NONE)
        // "kept" is not a TrackRowAccessories field, so there is nothing to strip for it.
        val minimal = noBadge.copy(favorite = false, download = false)
        return listOf(config, noRating, noPlay, compactBadge, noBadge, minimal)
    }

    /**
     * The widest variant of [config] whose [measure]d total width fits [available],
     * else the minimal variant.
     */
    fun firstFitting(
        config: TrackRowAccessories,
        available: Double,
        measure: (TrackRowAccessories) -> Double,
    ): TrackRowAccessories {
        val variants = variantsOf(config)
        // Variants are tried widest first; when even the minimal one is too wide, it is still
        // returned.
        return variants.firstOrNull { measure(it) <= available } ?: variants.last()
    }

    /**
     * Deterministic width model: sum of the widths of every visible slot, joined by
     * fixed gaps.
     */
    fun totalWidth(config: TrackRowAccessories, widths: List<Pair<AccessoryKind, Int>>, gap: Int): Int {
        // Kinds absent from [widths] add nothing, and a kind listed twice counts twice.
        val visible = widths.filter { (kind, _) -> config.isShown(kind) }
        if (visible.isEmpty()) return 0
        val sum = visible.sumOf { it.second }
        // Gaps sit only between slots: widths 24, 40, 16 with gap 8 give 80 + 16 = 96.
        return sum + gap * (visible.size - 1)
    }
}
