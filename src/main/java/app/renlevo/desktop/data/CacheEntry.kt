/*
 * Serializable record pairing a cache key with its text payload and a Long refresh time.
 */
package app.renlevo.desktop.data

import kotlinx.serialization.Serializable

@Serializable
private data class CacheEntry(
    val key: String,
    val payload: String,
    val lastRefreshed: Long,
)
