package app.renlevo.android.model

/**
 * Role a lyric line plays in the current cue stream.
 *
 * - [LEAD] Standard line.
 * - [OTHER] Backing or secondary line.
 * - [TOGETHER] Line sung together with another; highlighted at 1.1x scale.
 */
enum class LyricRole {
    LEAD,
    OTHER,
    TOGETHER,
    /**
     * The semicolon ends the entry list, which members after it require.
     */
    ;

    val highlightScale: Float
        get() = if (this == TOGETHER) 1.1f else 1.0f

    /** Delay factor: 0 for [LEAD], 0.5 for [TOGETHER], 1 for [OTHER]. */
    val delayFactor: Float
        get() =
            when (this) {
                LEAD -> 0f
                TOGETHER -> 0.5f
                OTHER -> 1f
            }

    /**
     * The empty companion lets extensions be declared on LyricRole itself.
     */
    companion object
}
