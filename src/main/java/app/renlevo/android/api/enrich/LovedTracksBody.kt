/*
 * Holds the loved-track list, which defaults to empty when the field is missing.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class LovedTracksBody(
    val track: List<LovedTrackDto> = emptyList(),
)
