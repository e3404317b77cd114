package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

/** Legacy getLyrics answer: the whole text in value, possibly with LRC timestamps. */
@Serializable
data class LyricsDto(
    val artist: String? = null,
    val title: String? = null,
    val value: String? = null,
)
