package app.renlevo.android.model

/**
 * Gates a feature's UI.
 *
 * Returns true only when [enabled] and [ready] are true and [count] is positive.
 */
object FeatureGate {
    /**
     * A count of zero or less keeps it closed even when enabled and ready.
     */
    fun isOpen(enabled: Boolean, ready: Boolean, count: Int): Boolean = enabled && ready && count > 0
}
