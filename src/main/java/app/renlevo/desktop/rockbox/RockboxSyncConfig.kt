package app.renlevo.desktop.rockbox

import kotlinx.serialization.Serializable

/**
 * The persisted "scope to sync" selection, together with details of the last sync.
 *
 * Every field is defaulted, so a file that holds only some of the fields still decodes.
 */
@Serializable
data class RockboxSyncConfig(
    val version: Int = CURRENT_VERSION,
    val entireLibrary: Boolean = false,
    val artistIDs: List<String> = emptyList(),
    val albumIDs: List<String> = emptyList(),
    val playlistIDs: List<String> = emptyList(),
    val removeOutOfScope: Boolean = false,

    // Server, last-sync and device details; nullable so missing fields decode to null.
    val serverURL: String? = null,
    val serverUsername: String? = null,
    val lastSyncAt: String? = null,
    val lastSyncAdded: Int? = null,
    val lastSyncRemoved: Int? = null,
    val lastSyncReEncoded: Int? = null,
    val trackCount: Int? = null,
    val format: String? = null,
    val bitrate: Int? = null,
    val artSize: Int? = null,
    val appVersion: String? = null,
    val appBuild: String? = null,
    val deviceModel: String? = null,
    val deviceSerial: String? = null,
    // Device auto-sync opt-in; null means not approved.
    val autoSyncApproved: Boolean? = null,
) {
    /**
     * True only when the stored version exceeds CURRENT_VERSION, e.g. 2 here.
     */
    val isFromANewerApp: Boolean get() = version > CURRENT_VERSION

    /**
     * Duplicate IDs in the stored lists collapse when converted to sets, and their order is
     * dropped.
     */
    val selection: RockboxSyncSelection
        get() = RockboxSyncSelection(
            entireLibrary = entireLibrary,
            artistIDs = artistIDs.toSet(),
            albumIDs = albumIDs.toSet(),
            playlistIDs = playlistIDs.toSet(),
            removeOutOfScope = removeOutOfScope,
        )

    companion object {
        // This is also the default for version, so a file without that field decodes as current.
        const val CURRENT_VERSION = 1

        // Set iteration order is not fixed, so the IDs are sorted to give the same lists for the
        // same selection. Server, last-sync and device fields stay null, and version defaults to
        // CURRENT_VERSION.
        fun fromSelection(selection: RockboxSyncSelection): RockboxSyncConfig = RockboxSyncConfig(
            entireLibrary = selection.entireLibrary,
            artistIDs = selection.artistIDs.sorted(),
            albumIDs = selection.albumIDs.sorted(),
            playlistIDs = selection.playlistIDs.sorted(),
            removeOutOfScope = selection.removeOutOfScope,
        )
    }
}
