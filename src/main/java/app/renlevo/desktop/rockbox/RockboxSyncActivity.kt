package app.renlevo.desktop.rockbox

/**
 * A snapshot of a library sync's progress: the current [phase], [done] of
 * [total] items, and the sync [plan], if any.
 */
data class RockboxSyncActivity(
    val phase: SyncPhase,
    val done: Int = 0,
    val total: Int? = null,
    val plan: RockboxSyncPlanCounts? = null,
) {
    /** One phase of a library sync pass. */
    enum class SyncPhase {
        READING_LIBRARY,
        READING_PLAYLISTS,
        CHECKING_FILES,
        MOVING_TRACKS,
        REMOVING_TRACKS,
        WRITING_PLAYLISTS,
        TIDYING_FOLDERS,
    }

    /** A one-line, human-readable account of this activity snapshot. */
    fun describe(): String =
        when (phase) {
            // No total is shown while the library is still being read; only the album count grows.
            SyncPhase.READING_LIBRARY -> "Reading your library from the server: $done albums"
            // A missing total prints as 0, so done = 3 with no total reads "3/0".
            SyncPhase.READING_PLAYLISTS -> "Reading playlists: $done/${total ?: 0}"
            SyncPhase.CHECKING_FILES -> "Checking files on the player: $done/${total ?: 0}"
            SyncPhase.MOVING_TRACKS -> "Moving tracks into place: $done/${total ?: 0}"
            SyncPhase.REMOVING_TRACKS -> "Removing tracks from the player: $done/${total ?: 0}"
            SyncPhase.WRITING_PLAYLISTS -> "Writing playlists: $done/${total ?: 0}"
            // This phase shows neither done nor total.
            SyncPhase.TIDYING_FOLDERS -> "Tidying up empty folders on the player"
        }
}
