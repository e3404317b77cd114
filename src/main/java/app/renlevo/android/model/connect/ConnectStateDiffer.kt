/*
 * Compares two connect snapshots to decide what must be sent. A missing previous state or a new
 * queue revision calls for a full resend. A change in any listed field, or a position that drifted
 * from its prediction, calls for a delta; otherwise nothing is sent.
 */
package app.renlevo.android.model.connect

import kotlin.math.abs

object ConnectStateDiffer {
    fun diff(previous: ConnectState?, previousAtMs: Long, current: ConnectState, currentAtMs: Long): ChangeKind {
        if (previous == null) return ChangeKind.FULL
        // Queue contents are not compared; only the revision number marks a new queue.
        if (previous.queueRev != current.queueRev) return ChangeKind.FULL

        val meaningful = previous.status != current.status ||
            previous.index != current.index ||
            previous.shuffle != current.shuffle ||
            previous.repeatMode != current.repeatMode ||
            previous.volume != current.volume ||
            previous.durationMs != current.durationMs ||
            previous.radio != current.radio ||
            previous.rating != current.rating ||
            previous.starred != current.starred ||
            previous.validStationId != current.validStationId ||
            previous.validStationName != current.validStationName

        if (meaningful) return ChangeKind.DELTA

        // Only a position drift of more than 1.5 s counts as a change.
        val predicted = PositionCalculator.estimatePosition(previous, previousAtMs, currentAtMs)
        // For example, a predicted 61000 against a reported 62000 differs by 1000, which gives
        // NONE.
        return if (abs(predicted - current.positionMs) > 1500L) ChangeKind.DELTA else ChangeKind.NONE
    }
}
