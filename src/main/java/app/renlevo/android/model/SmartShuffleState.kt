/*
 * Serializable smart-shuffle toggle with two string ID sets, defaulting to off and empty.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

@Serializable
data class SmartShuffleState(
    val isOn: Boolean = false,
    val suggestedIds: Set<String> = emptySet(),
    val seededIds: Set<String> = emptySet()
)
