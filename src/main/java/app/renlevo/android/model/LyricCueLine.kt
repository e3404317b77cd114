/*
 * Serializable lyric line with index and text; omitted timing, cue and agent fields decode to null
 * or an empty list.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

@Serializable
data class LyricCueLine(
    val index: Int,
    val startMs: Int? = null,
    val endMs: Int? = null,
    val text: String,
    val cues: List<LyricCue> = emptyList(),
    val agentId: String? = null
)
