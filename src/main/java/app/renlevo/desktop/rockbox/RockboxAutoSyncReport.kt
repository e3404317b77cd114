package app.renlevo.desktop.rockbox

import java.time.Instant
import java.time.ZoneId

/**
 * State of the last auto-sync round for the device panel.
 * - Failures stay visible even when every track failed (`failed > 0`, `added == 0`).
 * - [scopeIncomplete] flags partial scope loading.
 * - [skipMessage] is a short reason when the round was skipped.
 * - [cancelled] is for cooperative cancellation.
 *
 * Successful zero-operation syncs show a quiet settled summary.
 */
data class RockboxAutoSyncReport(
    val deviceName: String,
    val mountPath: String,
    /** Songs added this round. */
    val added: Int = 0,
    /** Songs removed this round (no longer in your scope). */
    val removed: Int = 0,
    /** Songs already on the player (skipped). */
    val skipped: Int = 0,
    /** How many songs failed to copy. */
    val failed: Int = 0,
    /** Play events delivered to the signed-in server. */
    val playsSent: Int = 0,
    /** Playlists imported from the player. */
    val playlistsImported: Int = 0,
    /** The user pressed Stop. */
    val cancelled: Boolean = false,
    /** When the round finished, so the panel can say when it last synced. */
    val finishedAtEpochMs: Long = 0L,
    /** Label of the scope the sync used; null when there is none. */
    val scopeLabel: String? = null,
    /** Part of the selected content could not be loaded from the server's library. */
    val scopeIncomplete: Boolean = false,
    /** A short reason, when the round didn't get as far as copying. */
    val skipMessage: String? = null,
) {

    /** "Synced 14:32", local wall-clock. Null when no round has finished. */
    fun formatSyncedTime(zone: ZoneId = ZoneId.systemDefault()): String? {
        // Zero is the default and means no round has finished; negative values are treated the
        // same.
        if (finishedAtEpochMs <= 0L) return null
        val lt = Instant.ofEpochMilli(finishedAtEpochMs).atZone(zone).toLocalTime()
        // Hours and minutes are zero-padded: 9:05 local time gives "Synced 09:05".
        return "Synced %02d:%02d".format(lt.hour, lt.minute)
    }

    /** Plain-language status line for the device panel. Never claims success after a failure. */
    fun statusText(): String = when {
        // Cancellation is checked first, so a stopped round with failures reads "Auto-sync
        // stopped"; otherwise failures win over the complete message.
        cancelled -> "Auto-sync stopped"
        // A failure must remain visible even when added=0.
        failed > 0 -> "Auto-sync finished with $failed failures"
        else -> "Auto-sync complete"
    }

    /** Counts detail (secondary line). */
    fun detailsText(): String {
        val parts = buildList {
            // Zero counts are left out, so a round adding 3 songs with 1 failure reads "3 added ·
            // 1 failed".
            if (added > 0) add("$added added")
            if (removed > 0) add("$removed removed")
            if (skipped > 0) add("$skipped skipped")
            if (failed > 0) add("$failed failed")
            if (playsSent > 0) add("$playsSent plays sent")
            if (playlistsImported > 0) add("$playlistsImported playlists imported")
            // Say when some scope could not be loaded, so the panel does not imply
            // everything was loaded when content is missing.
            if (scopeIncomplete) add("some of your library could not be loaded")
        }
        // Only when every count is zero and the scope loaded fully does the panel say "Already up
        // to date".
        return if (parts.isEmpty()) "Already up to date" else parts.joinToString(" · ")
    }

    /**
     * True for a genuinely clean run.
     */
    fun isClean(): Boolean = skipMessage == null && !cancelled && !scopeIncomplete && failed == 0
}
