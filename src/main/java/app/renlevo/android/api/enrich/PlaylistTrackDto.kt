/*
 * Serializable track entry: an identifier list plus title and creator, all optional.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class PlaylistTrackDto(
    val identifier: List<String>? = null,
    val title: String? = null,
    val creator: String? = null,
)
