package app.renlevo.android.model

import kotlin.math.abs

/**
 * Finds another player's active session that matches the requested player, user and track, so
 * playback can continue on that session instead of starting a new one. Returns null for a normal
 * local start.
 */
object ActiveSessionFinder {
    /** Find a capture target, or null for a normal local/new start. */
    fun findMatch(
        entries: List<NowPlayingEntry>,
        ownPlayerName: String,
        username: String?,
        trackId: String,
        nowSec: Long,
        requestedPlayer: String?,
        maxMinutes: Int = 1,
        maxDriftSec: Long = 60,
    ): NowPlayingEntry? {
        // No non-blank requested player means a normal local start.
        val targetPlayer = requestedPlayer?.takeIf { it.isNotBlank() } ?: return null
        // Targeting this phone's own player never captures.
        if (targetPlayer == ownPlayerName) return null

        // The first matching entry wins, in the order given.
        return entries.firstOrNull { entry ->
            // The candidate must be the requested remote player, distinct from own.
            entry.playerName == targetPlayer &&
                entry.playerName != ownPlayerName &&
                entry.track.id == trackId &&
                username != null && entry.username?.equals(username, ignoreCase = true) == true &&
                // Only non-paused, recent sessions; the position is checked only when reported.
                !entry.state.equals("paused", ignoreCase = true) &&
                entry.minutesAgo <= maxMinutes &&
                (
                    entry.positionMs == null ||
                        entry.state.equals("starting", ignoreCase = true) ||
                        abs(entry.positionMs / 1000 - nowSec) <= maxDriftSec
                )
        }
    }

    /** True when any other player is currently playing [trackId]. */
    fun hasOtherDevice(
        entries: List<NowPlayingEntry>,
        ownPlayerName: String,
        trackId: String,
    ): Boolean = entries.any { entry ->
        entry.track.id == trackId &&
            entry.playerName != null &&
            entry.playerName != ownPlayerName
    }
}
