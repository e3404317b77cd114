package app.renlevo.desktop.rockbox

/**
 * Live progress state for the in-flight (or just-finished) send. Every
 * field is read directly by the progress UI, and each update is made
 * through [copy].
 */
data class RockboxSendProgress(
    val total: Int,
    val sent: Int = 0,
    val replaced: Int = 0,
    val skipped: Int = 0,
    val failed: Int = 0,
    val currentTitle: String? = null,
    val currentArtist: String? = null,
    /**
     * Fine-grained download / encode / write progress for the single track
     * currently on the worker, in 0.0–1.0.
     */
    val currentFraction: Float = 0f,
    /** Display label of the source the send is pulling from (playlist /
     *  album / genre / artist name, or "Songs" for the saved-songs list). */
    val sourceLabel: String = "Songs",
    /** Format chosen for the outgoing files ("MP3" / "FLAC" / "Opus"). */
    val formatLabel: String = "",
    val finished: Boolean = false,
    val cancelled: Boolean = false,
    val errorMessage: String? = null,
    /**
     * True when this send was kicked off by the auto-sync path rather
     * than by an explicit user action.
     */
    val auto: Boolean = false,
    /**
     * Number of tracks transferring in parallel. `1` = serial; `>1` = this
     * many files in flight at once.
     */
    val lanes: Int = 1,
    /**
     * The tracks transferring right now, one per lane. Empty when transfers
     * are serial or before any lane has started.
     */
    val inFlight: List<Lane> = emptyList(),
    /**
     * File-level conflicts worth surfacing to the user so they know a
     * specific track didn't make it.
     */
    val issues: List<RockboxSendIssue> = emptyList(),
    /** Overflow counter when per-track conflicts exceed the visible cap. */
    val issuesOverflow: Int = 0,
    val deviceName: String? = null,
    /**
     * True when this progress object represents a list sync rather than
     * an ad-hoc per-track send.
     */
    val sync: Boolean = false,
    val startedAtMs: Long = System.currentTimeMillis(),
) {
    /** Tracks reconciled so far: sent, skipped, or failed. */
    val processedCount: Int get() = sent + skipped + failed

    /** Progress 0.0–1.0 based on the whole tracks processed so far. */
    val progressFraction: Float
        get() = if (total > 0) processedCount.toFloat() / total else 0f

    /** One in-flight transfer, as rendered in a per-lane progress row. */
    data class Lane(
        val trackId: String,
        val title: String,
        val artist: String?,
        /** Progress 0.0–1.0 for just this lane. */
        val fraction: Float,
        val state: LaneState,
    ) {
        /**
         * A lane's state has no effect on processedCount or progressFraction, which read only the
         * top-level sent, skipped and failed counters. So a lane shown as DONE, SKIPPED or FAILED
         * does not move the overall bar until the matching counter is raised through copy.
         */
        enum class LaneState { WAITING, FETCHING, WRITING, DONE, SKIPPED, FAILED }
    }

    companion object {
        /**
         * Nothing in this class clamps lanes or the size of inFlight to this value; both are
         * stored exactly as passed. Any code that builds this progress object has to apply the
         * limit itself.
         */
        const val MAX_LANES = 8
    }
}
