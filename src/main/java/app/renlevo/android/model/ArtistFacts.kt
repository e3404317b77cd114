package app.renlevo.android.model

import kotlinx.serialization.Serializable

/**
 * Optional cover art id and sort name of an artist.
 */
@Serializable public data class ArtistFacts(val coverArtId: String? = null, val sortName: String? = null)
