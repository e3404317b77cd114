/*
 * Wraps the station list, which decodes as empty when missing.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class RadioStationsDto(val internetRadioStation: List<RadioStationDto> = emptyList())
