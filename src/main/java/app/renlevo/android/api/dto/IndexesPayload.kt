/*
 * Serializable wrapper for artist indexes; an absent field decodes to ArtistIndexes().
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
public data class IndexesPayload(
    val indexes: ArtistIndexes = ArtistIndexes(),
)
