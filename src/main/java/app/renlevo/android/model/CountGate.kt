package app.renlevo.android.model

/**
 * Decides whether a count may be shown.
 *
 * Negative counts are never shown. When the device-local-counts flag is off, every other count
 * passes; when it is on, a count of 0 is hidden.
 */
object CountGate {
    /** Returns the count if it may be shown, otherwise null. */
    fun gateCount(count: Int, deviceLocalCountsOn: Boolean): Int? {
        // This check must come first, because passesGate alone lets negative counts through.
        if (count < 0) return null
        return if (passesGate(count, deviceLocalCountsOn)) count else null
    }

    fun passesGate(count: Int, deviceLocalCountsOn: Boolean): Boolean {
        // For example, 0 passes with the flag off and is hidden with the flag on.
        return !deviceLocalCountsOn || count != 0
    }
}
