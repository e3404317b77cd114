package app.renlevo.desktop.cast

import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.Track
import app.renlevo.android.model.dlna.UrlMatcher
import kotlin.math.abs

/**
 * Decides how a queue advance is handled while casting.
 *
 * With repeat-one this always reports `LEAVE_LOOPING`.
 */
object CastQueuePolicy {

    fun nextAction(advancing: Boolean, repeat: RepeatMode, queueSize: Int, index: Int): CastQueuePolicy.AdvanceMode = when {
        // When the queue is not advancing, the repeat mode is never consulted.
        !advancing -> CastQueuePolicy.AdvanceMode.ADVANCE
        repeat == RepeatMode.ONE -> CastQueuePolicy.AdvanceMode.LEAVE_LOOPING
        // A null next index means no track follows under this repeat mode, so the speaker is
        // stopped after advancing.
        UrlMatcher.nextIndex(queueSize, index, repeat) == null -> CastQueuePolicy.AdvanceMode.ADVANCE_AND_STOP_SPEAKER
        else -> CastQueuePolicy.AdvanceMode.ADVANCE
    }

    enum class AdvanceMode { ADVANCE, ADVANCE_AND_STOP_SPEAKER, LEAVE_LOOPING }

    /**
     * Whether the reported duration matches [askedFor] within two seconds and differs from
     * [replacing] by more than that. False when the reported or the asked-for duration is
     * missing; true when the replaced track's duration is unknown.
     */
    fun isNotSameLength(reportedSeconds: Double?, askedFor: Track?, replacing: Track?): Boolean {
        if (reportedSeconds == null) return false
        val duration = askedFor?.duration ?: return false
        // The tolerance is inclusive. Example: reported 180.0, asked-for 181.5 is a match;
        // replacing 183.0 is 3.0 away, so the result is true.
        if (abs(reportedSeconds - duration) > 2.0) return false
        replacing?.duration?.let { return abs(reportedSeconds - it) > 2.0 }
        return true
    }
}
