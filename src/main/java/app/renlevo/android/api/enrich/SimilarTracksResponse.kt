package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

/** Outer envelope: `{ "similartracks": {...} }`. */
@Serializable
internal data class SimilarTracksResponse(
    val similartracks: SimilarTracksBody? = null
)
