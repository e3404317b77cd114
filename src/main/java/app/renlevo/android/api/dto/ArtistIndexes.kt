/*
 * Serializable list of artist buckets, with optional lastModified and ignoredArticles that decode
 * as null when absent.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ArtistIndexes(
    val index: List<ArtistIndexBucket> = emptyList(),
    val lastModified: Long? = null,
    val ignoredArticles: String? = null,
)
