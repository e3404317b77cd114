/*
 * Holds one serializable line with nullable start and end, its text, and cue entries.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any field still decodes.
 */
@Serializable
data class StructuredLineDto(
    val start: Long? = null,
    val end: Long? = null,
    val value: String = "",
    val cue: List<CueDto> = emptyList(),
)
