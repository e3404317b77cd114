/*
 * Holds one radio station's identity, stream address and optional links.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent from serialized input.
 */
@Serializable
data class RadioStation(
    val id: String,
    val name: String,
    val streamUrl: String,
    val homePageUrl: String? = null,
    val coverArtId: String? = null,
)
