/*
 * Serializable cue holding start and optional end milliseconds, a byte range and text.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

@Serializable
data class LyricCue(
    val startMs: Int,
    val endMs: Int? = null,
    val byteStart: Int,
    val byteEnd: Int,
    val text: String,
)
