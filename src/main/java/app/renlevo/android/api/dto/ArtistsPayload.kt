/*
 * Serializable wrapper for the artists index; a missing artists key decodes to ArtistIndexes().
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ArtistsPayload(val artists: ArtistIndexes = ArtistIndexes())
