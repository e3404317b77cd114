/*
 * Serializable record of one cue line; every property has a default, so decoding accepts input
 * that leaves fields out.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class CueLineDto(
    val index: Int = -1,
    val start: Long? = null,
    val end: Long? = null,
    val value: String = "",
    val cue: List<CueDto> = emptyList(),
    val agentId: String? = null,
)
