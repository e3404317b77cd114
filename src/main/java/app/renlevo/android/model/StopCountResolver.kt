package app.renlevo.android.model

/** Resolves stop counts; values that are not an Int fall back to 5. */
object StopCountResolver {
    private val stopCounts: List<Int> = listOf(2, 3, 5, 7, 10, 15, 20)

    /**
     * Only an Int is clamped; null, strings and Longs get 5 unclamped.
     */
    fun stopsFor(value: Any?): Int = when (value) {
        is Int -> PlaylistRules.clampToRange(value)
        else -> 5
    }

    fun stopsFor(value: Int): Int = PlaylistRules.clampToRange(value)
}
