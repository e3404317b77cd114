/*
 * A serializable value type that pairs a folder's id with its name.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

@Serializable
data class MusicFolder(
    val id: String,
    val name: String,
)
