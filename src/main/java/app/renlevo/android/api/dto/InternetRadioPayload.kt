/*
 * Serializable wrapper for radio stations; an absent field decodes to RadioStationsDto().
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
public data class InternetRadioPayload(
    val internetRadioStations: RadioStationsDto = RadioStationsDto(),
)
