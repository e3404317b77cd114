/*
 * One internet radio station; JSON "id" maps to stationId, and a missing name or stream URL
 * decodes as empty.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RadioStationDto(
    @SerialName("id") val stationId: String,
    val name: String = "",
    val streamUrl: String = "",
    val homePageUrl: String? = null,
    val coverArt: String? = null,
)
