/*
 * A serializable genre record whose album and song counts default to null when absent from the
 * input.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

@Serializable
data class Genre(
    val name: String,
    val albumCount: Int? = null,
    val songCount: Int? = null,
)
