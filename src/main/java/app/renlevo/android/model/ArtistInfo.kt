package app.renlevo.android.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization accepts responses that omit any field,
 * leaving it null or empty.
 */
@Serializable
data class ArtistInfo(
    val biography: String? = null,
    val musicBrainzId: String? = null,
    val lastFmUrl: String? = null,
    val imageUrl: String? = null,
    val similarArtists: List<Artist> = emptyList(),
    val similarNotPresent: List<String> = emptyList(),
    val similarNotPresentImages: Map<String, String> = emptyMap()
) {
    /**
     * Returns the biography as cleaned by [BiographyCleaner] and trimmed,
     * or null if nothing readable remains.
     */
    val readableBiography: String?
        get() = biography?.let { BiographyCleaner.clean(it) }?.trim()?.ifEmpty { null }
}
