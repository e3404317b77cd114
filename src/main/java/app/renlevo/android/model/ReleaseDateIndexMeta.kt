/*
 * Serializable record of two required millisecond timestamps, an optional lastModified and a
 * zero-default album count.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

@Serializable
data class ReleaseDateIndexMeta(
    val lastModified: Long? = null,
    val walkedAtMs: Long,
    val checkedAtMs: Long,
    val walkedAlbums: Int = 0,
)
