package app.renlevo.android.model

/**
 * For example, 3 gives "3×", while 0, -1 and null give null.
 */
object MultiplierFormatter {
    /**
     * Format a multiplier as `"<n>×"`, or return null when it is missing or
     * not positive.
     */
    fun formatMultiplier(value: Int?): String? =
        if (value == null || value <= 0) null else "$value×"
}
