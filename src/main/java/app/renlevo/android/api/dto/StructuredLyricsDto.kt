package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

/** One structuredLyrics block of getLyricsBySongId. */
@Serializable
data class StructuredLyricsDto(
    val lang: String? = null,
    val kind: String? = null,
    val synced: Boolean = false,
    val displayArtist: String? = null,
    val displayTitle: String? = null,
    val offset: Int? = null,
    val line: List<StructuredLineDto> = emptyList(),
    val cueLine: List<CueLineDto> = emptyList(),
    val agents: List<AgentDto> = emptyList(),
)
