/*
 * Holds one path string and one format string as a kotlinx-serializable value.
 */
package app.renlevo.desktop.rockbox

import kotlinx.serialization.Serializable

@Serializable
data class RockboxSyncManifestEntry(
    val path: String,
    val format: String,
)
