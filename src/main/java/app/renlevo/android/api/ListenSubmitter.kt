package app.renlevo.android.api

import app.renlevo.android.model.PlaybackReconciler
import app.renlevo.android.model.QueueStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Synchronous playback-report submitter.
 *
 * Singleton timeline state (`pendingCandidate` and `currentEvent`) and the API
 * resolver are guarded by one lock; the resolver is invoked once per submission.
 */
object ListenSubmitter {
    private val lock = Any()
    private var resolver: (() -> SubsonicApi)? = null
    private var pendingCandidate: PlaybackReconciler.Snapshot? = null
    private var currentEvent: QueueStore.Stopped? = null

    /** Register the active-server API resolver. */
    fun setResolver(resolver: () -> SubsonicApi) =
        synchronized(lock) { this.resolver = resolver }

    /**
     * Capture the candidate WITHOUT committing it. A candidate without a track id
     * clears the pending one. Overwrites any older pending candidate.
     */
    fun setPendingCandidate(candidate: PlaybackReconciler.Snapshot) =
        synchronized(lock) { pendingCandidate = candidate.takeIf { it.trackId != null } }

    /**
     * Commit [trackId] against the current timeline item and return whether the
     * commit was accepted.
     */
    fun tryCommit(trackId: String?, keep: Boolean): Boolean =
        synchronized(lock) {
            val r = QueueStore.judge(currentEvent, trackId, keep)
            // Always advance currentEvent to the decided item, even on a no-op.
            currentEvent = r.latch
            r.sends
        }

    /**
     * True if [trackId] matches the current timeline item. Always false for
     * [PlaybackReconciler.ReportState.STOPPED].
     */
    fun isActiveFor(trackId: String, state: PlaybackReconciler.ReportState? = null): Boolean =
        synchronized(lock) {
            if (state == PlaybackReconciler.ReportState.STOPPED) {
                return@synchronized false
            }
            currentEvent?.trackId == trackId
        }

    /**
     * Take the pending report (commit semantics) WITHOUT firing it. Returns the
     * (api, report) pair, or null when there's no pending report or no resolver.
     * The pending candidate is always cleared; `currentEvent` advances only when
     * a pair is returned.
     */
    fun takePending(keep: Boolean): Pair<SubsonicApi, PlaybackReconciler.Report>? = synchronized(lock) {
        val r = QueueStore.decideFromReport(pendingCandidate, keep)
        // Cleared before the report and resolver checks, so a candidate that yields no report or
        // finds no API is dropped rather than retried.
        pendingCandidate = null
        val rep = r.report ?: return@synchronized null
        // A throwing resolver counts as no resolver; it runs while the lock is held.
        val api = (try { resolver?.invoke() } catch (_: Throwable) { null })
            ?: return@synchronized null
        // Advanced only after an API is resolved, so a report that cannot be sent leaves the
        // timeline unchanged.
        currentEvent = r.latch
        api to rep
    }

    /** Take the pending report and submit it, waiting at most [timeoutMs]. */
    fun submitPending(keep: Boolean, timeoutMs: Long = 1000): Boolean {
        // The lock is released once this returns; the network wait below never holds it.
        val (api, report) = takePending(keep) ?: return false
        return try {
            runBlocking(Dispatchers.IO) {
                // A timeout yields null, reported as false. The report was already taken, so a
                // failed or timed-out submission is not retried.
                withTimeoutOrNull(timeoutMs) {
                    api.reportPlayback(report.trackId, report.positionMs, report.state.wire)
                } ?: false
            }
        } catch (_: Throwable) {
            false
        }
    }
}
