/*
 * Serializable named entry with an optional subtitle and a play count.
 */
package app.renlevo.desktop.data

import kotlinx.serialization.Serializable

@Serializable
data class StatEntry(
    val name: String,
    val subtitle: String?,
    val plays: Int,
)
