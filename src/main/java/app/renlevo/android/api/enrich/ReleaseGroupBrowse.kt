/*
 * Decodes release groups and their count from hyphenated JSON keys; absent keys yield an empty
 * list and a null count.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReleaseGroupBrowse(
    @SerialName("release-groups") val releaseGroups: List<ReleaseGroupEntry> = emptyList(),
    @SerialName("release-group-count") val releaseGroupCount: Int? = null,
)
