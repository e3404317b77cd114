package app.renlevo.android.model

/**
 * For [LARGE] all scaled* functions return their input; for [COMPACT] they
 * return fixed dp sizes regardless of input. Platform-free (dp as Float) so
 * it stays in pure Kotlin.
 */
enum class CardDensity {
    LARGE,
    COMPACT;

    companion object {
        /**
         * With LARGE as default, cards keep the sizes their callers pass in.
         */
        val default = LARGE
    }

    /**
     * COMPACT ignores the input: 160f becomes 104f, and a default below 104f grows.
     */
    fun scaledWidth(defaultDp: Float): Float =
        if (this == LARGE) defaultDp else 104f

    fun scaledHeight(defaultDp: Float): Float =
        if (this == LARGE) defaultDp else 92f

    fun scaledCaptionSize(defaultSp: Float): Float =
        if (this == LARGE) defaultSp else 11f

    fun scaledLabelSize(defaultSp: Float): Float =
        if (this == LARGE) defaultSp else 10f
}
