/*
 * Holds a release date whose year, month and day may each be absent.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

@Serializable
data class ReleaseDate(
    val year: Int? = null,
    val month: Int? = null,
    val day: Int? = null,
)
