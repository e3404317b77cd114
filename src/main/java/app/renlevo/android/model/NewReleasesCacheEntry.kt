/*
 * Serializable cache record of new releases, with fetch time in milliseconds.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

@Serializable
data class NewReleasesCacheEntry(
    val fetchedAtMs: Long,
    val artistMbid: String?,
    val releases: List<NewRelease>,
)
