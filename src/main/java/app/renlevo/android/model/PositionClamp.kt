package app.renlevo.android.model

import kotlin.math.abs

/**
 * Decides whether a reported position is close enough to the expected one to be trusted.
 */
object PositionClamp {
    // Allowed deviation, as a fraction of the expected position.
    const val MAX_TOLERANCE = 0.25

    /**
     * Is `self` within the tolerance of `expectedPos`? Always true when nothing is expected.
     *
     * @param self the reported position
     * @param expectedPos the position expected from elsewhere
     */
    fun isPlausible(self: Double, expectedPos: Double): Boolean {
        // Zero or a negative value means there is no reference, so any reported value is accepted.
        if (expectedPos <= 0.0) return true
        // With a positive expectation, a non-positive report is never plausible.
        if (self <= 0.0) return false
        // For example, an expected 100 accepts 75 through 125. A tolerance of 0.25 × 100 gives
        // ±25.
        return abs(self - expectedPos) <= expectedPos * MAX_TOLERANCE
    }

    /**
     * `self` when it is plausible, `expectedPos` otherwise.
     */
    fun choose(self: Double, expectedPos: Double): Double =
        if (isPlausible(self, expectedPos)) self else expectedPos
}
