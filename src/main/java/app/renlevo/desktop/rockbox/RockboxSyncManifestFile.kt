/*
 * Serializable map of string keys to entries; when the entries field is absent, decoding yields an
 * empty map.
 */
package app.renlevo.desktop.rockbox

import kotlinx.serialization.Serializable

@Serializable
data class RockboxSyncManifestFile(
    val entries: Map<String, RockboxSyncManifestEntry> = emptyMap(),
)
