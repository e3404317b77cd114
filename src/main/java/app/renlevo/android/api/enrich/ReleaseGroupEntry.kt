package app.renlevo.android.api.enrich

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One release group of a MusicBrainz release-group browse. */
@Serializable
data class ReleaseGroupEntry(
    val id: String,
    val title: String = "",
    @SerialName("first-release-date") val firstReleaseDate: String? = null,
    @SerialName("primary-type") val primaryType: String? = null,
)
