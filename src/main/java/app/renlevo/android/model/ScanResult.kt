package app.renlevo.android.model

/** Distance-based highlight factor math. */
object ScanResult {

    /**
     * idle applies while no entry is current; upcoming applies to entries after the current one.
     */
    data class Profile(val idle: Float, val upcoming: Float)

    private val defaultProfile = Profile(idle = 0.72f, upcoming = 0.72f)

    private val alternateProfile = Profile(idle = 0.7f, upcoming = 0.75f)

    /**
     * Base highlight factor:
     *   current < 0                → profile.idle
     *   index == current           → 1.0f
     *   index > current            → profile.upcoming
     *   index < current            → 0.55 / 0.40 / 0.28 / 0.18 for 1/2/3/4+ steps before current
     */
    fun getFactor(index: Int, current: Int, profile: Profile = defaultProfile): Float = when {
        current < 0 -> profile.idle
        index == current -> 1.0f
        index > current -> profile.upcoming
        else -> {
            // Always at least 1 here. For example, index 5 with current 7 gives distance 2, so the
            // factor is 0.40.
            val distance = current - index
            when (distance) {
                1 -> 0.55f
                2 -> 0.40f
                3 -> 0.28f
                else -> 0.18f
            }
        }
    }

    /** Returns [scaleByDistance] when [flagged], otherwise 0. */
    fun scaleByFlag(
        index: Int,
        current: Int,
        close: Float = 1.0f,
        flagged: Boolean,
    ): Float = if (flagged) scaleByDistance(index, current, close) else 0.0f

    /** Zero within one step of [current], growing with the distance beyond that; scaled by [close]. */
    fun scaleByDistance(index: Int, current: Int, close: Float): Float {
        // With no current entry, every index scales to 0, whatever close is.
        if (current < 0) return 0.0f
        // Uses the absolute distance, so entries before and after current scale the same. For
        // example, index 2, current 5 and close 0.5 give 1.8 × 0.5 = 0.9.
        return when (kotlin.math.abs(index - current)) {
            0, 1 -> 0.0f * close
            2 -> 0.6f * close
            3 -> 1.2f * close
            else -> 1.8f * close
        }
    }
}
