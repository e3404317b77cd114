/*
 * Serializable pairing of a TrackDto entry with an optional similarity, null when absent.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SonicMatchDto(
    val entry: TrackDto,
    val similarity: Double? = null,
)
