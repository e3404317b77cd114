package app.renlevo.android.model

/** Pure-logic helpers for choosing between a preferred string and its fallback. */
object PreferredOrFallback {
    /**
     * Returns [preferredValue] only when it is non-blank, [forceFallback] is false and
     * [usePreferred] is true; otherwise returns [fallback].
     */
    fun chooseValue(
        fallback: String,
        preferredValue: String?,
        forceFallback: Boolean,
        usePreferred: Boolean,
    ): String = when {
        // The blank check runs first, so a blank preferred value never wins even when usePreferred
        // is true. It also lets preferredValue be returned as non-null below.
        preferredValue.isNullOrBlank() -> fallback
        // forceFallback overrides usePreferred.
        forceFallback -> fallback
        usePreferred -> preferredValue
        else -> fallback
    }

    /**
     * Returns true when [value] is non-blank AND [forceFallback] is false.
     */
    fun isPreferredUsable(value: String?, forceFallback: Boolean): Boolean =
        !value.isNullOrBlank() && !forceFallback

}
