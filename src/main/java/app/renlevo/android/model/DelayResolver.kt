package app.renlevo.android.model

/**
 * Resolves debounce delay for annotation work.
 *
 * @param hasOfflineForClip when false, a fixed delay of 1000 ms is used.
 * @param isRomajiSuggestionVerifying when true (and [hasOfflineForClip]
 *   is true), no delay is returned (null).
 * @param activeDelay the delay returned in all other cases.
 */
object DelayResolver {
    fun resolveDelay(
        hasOfflineForClip: Boolean,
        isRomajiSuggestionVerifying: Boolean,
        activeDelay: Long = 200L,
    ): Long? =
        when {
            // Checked first, so the verifying flag has no effect when there is no offline data.
            !hasOfflineForClip -> 1000L
            // Null means no delay is applied.
            isRomajiSuggestionVerifying -> null
            else -> activeDelay
        }
}
