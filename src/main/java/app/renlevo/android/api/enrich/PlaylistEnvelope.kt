/*
 * Serializable wrapper holding one playlist, which stays null when the key is absent.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class PlaylistEnvelope(
    val playlist: PlaylistDto? = null,
)
