package app.renlevo.desktop.rockbox

import app.renlevo.desktop.rockbox.RockboxRatingSync.ConflictPolicy
import app.renlevo.desktop.rockbox.RockboxRatingSync.Decision
import app.renlevo.desktop.rockbox.RockboxRatingSync.Decision.*
import app.renlevo.desktop.rockbox.RockboxRatingSync.Review
import app.renlevo.desktop.rockbox.RockboxRatingSync.ServerRating
import app.renlevo.desktop.rockbox.RockboxRatingSync.ServerRating.*
import app.renlevo.desktop.rockbox.RockboxRatingSyncController.ApplyResult
import app.renlevo.desktop.rockbox.RockboxRatingSyncController.SyncStatus
import app.renlevo.desktop.rockbox.RockboxRatingSyncController.SyncStatus.*

/**
 * Plain-language copy for the desktop Rockbox writeback screen.
 */
object RatingSyncText {
    /** The merge modes offered, in display order. */
    val mergeModes: List<ConflictPolicy> = listOf(
        ConflictPolicy.FILL_BLANKS_ONLY,
        ConflictPolicy.DEVICE_WINS,
    )

    /** The short mode name shown in the section header line. */
    fun describeMode(mode: ConflictPolicy): String {
        return when (mode) {
            // SERVER_WINS is not offered in mergeModes but shares the fill-blanks label, so a
            // review built under it still gets text.
            ConflictPolicy.FILL_BLANKS_ONLY,            ConflictPolicy.SERVER_WINS -> "Fill blanks only"
            ConflictPolicy.DEVICE_WINS -> "Device wins"
        }
    }

    /**
     * The plain-language explanation shown under the mode picker.
     */
    fun describeModeDetail(mode: ConflictPolicy): String {
        return when (mode) {
            ConflictPolicy.FILL_BLANKS_ONLY, 
            ConflictPolicy.SERVER_WINS ->
                "Rates only songs that have no rating on the server."
            ConflictPolicy.DEVICE_WINS ->
                "The player's rating replaces the one on the server."
        }
    }

    /** Recomputes a review under a different [mode]; the decisions are mode-relative. */
    fun applyMode(review: Review, mode: ConflictPolicy): Review {
        // When the mode is unchanged, the same review instance is returned without a rebuild.
        if (review.policy == mode) {
            return review
        }
        // Only the candidates carry over. Every decision is recomputed under the new mode.
        val candidates =
            review.items.map { item -> item.candidate }
        return RockboxRatingSync.buildReview(candidates, mode)
    }

    /** "3 stars" / "1 star". */
    private fun starLabel(stars: Int): String = if (stars == 1) "1 star" else "$stars stars"

    /**
     * The change cell for one row per [decision]: a short kept/skipped phrase, or the rating
     * that will be written.
     */
    fun describeChange(decision: Decision): String {
        // An exhaustive when, so a new Decision subtype needs its own phrase here.
        return when (decision) {
            is WriteDecision -> "Will be set to " + starLabel(decision.stars)
            AlreadySame -> "Already the same"
            KeepServer -> "Server rating kept"
            ServerUnknown -> "Server rating unreadable, skipped"
            Ambiguous -> "Rated differently on the player, skipped"
        }
    }

    /** How a server rating reads: "3 stars", "none" for unrated, "unknown" when unreadable. */
    fun describeServerRating(rating: ServerRating): String {
        return when (rating) {
            is Rated ->  starLabel(rating.stars)
            Unknown -> "unknown"
            Unrated -> "none"
        }
    }

    /**
     * A short secondary line comparing the two ratings, leading with the player's value.
     */
    fun describeComparison(playerStars: Int, server: ServerRating): String {
        // For example, 4 player stars against an unrated server song reads "Player: 4 stars.
        // Server: none."
        return "Player: " + starLabel(playerStars) + ". Server: " + describeServerRating(
            server
        ) + "."
    }

    /** Primary button label: "Write 8 ratings" / "Write 1 rating" / "Nothing to write". */
    fun describeWriteCount(count: Int): String {
        if (count == 0) {
            return "Nothing to write"
        }
        return if (count == 1) "Write 1 rating" else "Write " + count + " ratings"
    }

    /** Quiet context line for matches not in the library — "3 rated songs were not found…". */
    fun describeSkippedCount(count: Int): String {
        // Any count other than 1 uses the plural, including 0.
        if (count == 1) {
            return "1 rated song was not found in your library and is left out."
        }
        return count.toString() + " rated songs were not found in your library and are left out."
    }

    /**
     * The specific empty-state copy for a ratings file that produced no rated songs, phrased as a
     * player-side action a non-technical user can follow.
     */
    fun describeRatingsFile(status: SyncStatus): String {
        // Statuses other than these two return an empty string, so no empty-state copy is shown.
        if (status is NoChangelog) {
            return "No ratings file on this player. On the player, open Settings > General Settings > Database > Export Modifications, then try again."
        }
        if (status is NoRatings) {
            return "The player's ratings file holds no rated songs."
        }
        return ""
    }

    /**
     * The result line after a write, naming the writes and each skip reason.
     */
    fun summarizeWrite(result: ApplyResult): String {
        // The written line is always present, even as "Wrote 0 ratings.". Each skip or failure
        // line is added only when its count is positive. For example, 5 written and 2 protected
        // gives "Wrote 5 ratings. 2 skipped because the server rating changed since the preview."
        val parts = mutableListOf<String>()
        parts.add(
            if (result.written == 1) "Wrote 1 rating."
            else "Wrote " + result.written + " ratings."
        )
        if (result.skippedProtected > 0) {
            parts.add(
                result.skippedProtected.toString() +
                    " skipped because the server rating changed since the preview."
            )
        }
        if (result.skippedUnreadable > 0) {
            parts.add(
                result.skippedUnreadable.toString() +
                    " skipped because the server rating could not be read."
            )
        }
        if (result.failed > 0) {
            parts.add(result.failed.toString() + " could not be written now.")
        }
        return parts.joinToString(" ")
    }
}
