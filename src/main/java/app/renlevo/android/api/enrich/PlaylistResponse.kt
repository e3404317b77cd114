/*
 * Serializable holder for an optional playlist, which defaults to null if missing.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class PlaylistResponse(
    val playlist: PlaylistDto? = null,
)
