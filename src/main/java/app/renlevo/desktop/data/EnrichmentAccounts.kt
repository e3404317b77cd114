/*
 * Serializable holder of optional Last.fm and ListenBrainz account details; every field defaults
 * to null, so keys missing from the encoded form still decode.
 */
package app.renlevo.desktop.data

import kotlinx.serialization.Serializable

@Serializable
data class EnrichmentAccounts(
    val lastFmUsername: String? = null,
    val lastFmSessionKey: String? = null,
    val listenBrainzUsername: String? = null,
    val listenBrainzToken: String? = null,
    val listenBrainzInstance: String? = null,
)
