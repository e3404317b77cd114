/*
 * Serializable record of a queued star or unstar change for one item.
 */
package app.renlevo.android.api

import kotlinx.serialization.Serializable

@Serializable
data class PendingFavorite(
    val kind: FavoriteKind,
    val itemId: String,
    val starred: Boolean,
    val queuedAtMs: Long,
    val serverKey: String? = null
) {
    /**
     * Built fresh on each read from kind and itemId, ignoring starred and timestamp.
     */
    val key: FavoriteKey get() = FavoriteKey(kind, itemId)
}
