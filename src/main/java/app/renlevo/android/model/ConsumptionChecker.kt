/*
 * Decides whether a recorded consumption may be resumed; it must be under three minutes old,
 * measured against nowMs.
 */
package app.renlevo.android.model

import kotlin.math.abs

object ConsumptionChecker {
    private const val RESUME_TIMEOUT_MS = 3 * 60 * 1_000L
    private const val DEVICE_MISMATCH_MS = 30_000L

    data class Consumption(val positionMs: Long?, val atMs: Long)

    fun isResumable(
        consumption: Consumption?,
        currentMediaId: Long?,
        nowMs: Long,
    ): Boolean {
        consumption ?: return false
        if (nowMs - consumption.atMs >= RESUME_TIMEOUT_MS) return false
        /**
         * A consumption with no position is resumable once it passes the age check.
         */
        consumption.positionMs ?: return true
        if (currentMediaId != null) return abs(currentMediaId - consumption.positionMs) < DEVICE_MISMATCH_MS
        return true
    }
}
