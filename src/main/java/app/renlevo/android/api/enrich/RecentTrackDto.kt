/*
 * Holds one recent track decoded by kotlinx.serialization.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RecentTrackDto(
    val name: String? = null,
    val artist: LfmText? = null,
    val album: LfmText? = null,
    val image: List<LfmImage>? = null,
    val date: RecentDate? = null,
    @SerialName("@attr") val attr: RecentAttr? = null,
)
