package app.renlevo.android.model

/**
 * Callback receiving the result for a track's lyrics flag.
 */
fun interface LyricsFlagCallback {
    /**
     * The only abstract member, so a Kotlin lambda can serve as this callback.
     */
    fun onResult(
        trackId: String,
        flagged: Boolean,
        source: FlagSource,
    )
}
