/*
 * Serializable reference carrying just an optional artist name, null when absent.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class LfmArtistRef(
    val name: String? = null,
)
