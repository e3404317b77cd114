package app.renlevo.android.model

/**
 * A timed part of a lyric line's text, built from the line's cues or by splitting
 * the text evenly.
 */
data class LyricSlice(
    /** Index into the parent line's `text` (Kotlin `String` char offset, inclusive). */
    val startIndex: Int,
    /** Index into the parent line's `text` (Kotlin `String` char offset, exclusive). */
    val endIndex: Int,
    val startMs: Int,
    /** Null when the slice has no end time. */
    val endMs: Int?,
    val text: String,
)
