package app.renlevo.android.api.enrich

/**
 * A plan for one [MoodContext]: its scrobble count and the rows built for it.
 */
data class MoodContextMixPlan(
    val context: MoodContext,
    /** Number of scrobbles behind this plan. */
    val scrobbleCount: Int,
    val rows: List<MoodContextMixRow>,
) {
    /**
     * Read from context on every access, so it always matches context.
     */
    val contextValue: String get() = context.rawValue
}
