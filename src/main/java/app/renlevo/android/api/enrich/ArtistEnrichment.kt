/*
 * Holds optional artist details: absent text or counts stay null, and absent lists stay empty.
 */
package app.renlevo.android.api.enrich

data class ArtistEnrichment(
    val biography: String? = null,
    val listeners: Long? = null,
    val playCount: Long? = null,
    val tags: List<String> = emptyList(),
    val similarArtists: List<String> = emptyList(),
    val imageUrl: String? = null,
)
