package app.renlevo.desktop.rockbox

import kotlinx.serialization.Serializable

/**
 * User-selected scope for Rockbox sync.
 */
@Serializable
data class RockboxSyncSelection(
    val entireLibrary: Boolean = false,
    val artistIDs: Set<String> = emptySet(),
    val albumIDs: Set<String> = emptySet(),
    val playlistIDs: Set<String> = emptySet(),
    val removeOutOfScope: Boolean = false
)
