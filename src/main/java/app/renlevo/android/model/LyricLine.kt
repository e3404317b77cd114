/*
 * Serializable lyric line pairing text with a nullable Long start time in milliseconds.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

@Serializable
data class LyricLine(
    val startMs: Long?,
    val text: String
)
