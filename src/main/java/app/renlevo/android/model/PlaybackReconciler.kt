package app.renlevo.android.model

import kotlin.math.abs

/**
 * Report reconciliation. Pure and clock-free: each tick receives the previous
 * snapshot plus the current player state and returns the reports to emit
 * together with the next bookkeeping.
 */
object PlaybackReconciler {
    /** Player state plus the bookkeeping carried between ticks. */
    data class Snapshot(
        val trackId: String? = null,
        val positionMs: Long = 0,
        val isPlaying: Boolean = false,
        val announcedPlaying: Boolean = false,
        val lastSyncAtMs: Long = 0,
        val playbackSpeed: Double = 1.0,
        val seekArmedAtMs: Long? = null,
        val lastSeekReportAtMs: Long? = null,
    )

    enum class ReportState(val wire: String) {
        STARTING("starting"), PLAYING("playing"), PAUSED("paused"), STOPPED("stopped")
    }

    data class Report(val trackId: String, val positionMs: Long, val state: ReportState)

    /** Seek-tracker bookkeeping as one mutable value. */
    private class SeekState(var armedAtMs: Long?, var lastReportAtMs: Long?)

    data class Step(val reports: List<Report>, val next: Snapshot)

    /**
     * A track transition reports the old track stopped and, if playing, the new one
     * starting; otherwise a play/pause flip reports the state, and steady playback
     * heartbeats every ~45s while moving forward. Stopped carries the old track's
     * own position, never the new track's.
     */
    fun step(prev: Snapshot, curr: Snapshot): Step {
        // Seek tracking starts from the previous tick's bookkeeping.
        var seek = SeekState(prev.seekArmedAtMs, prev.lastSeekReportAtMs)
        val reports = buildReports(prev, curr, seek)
        // Only a Playing report sets the announced bit, and the sync time
        // advances only when something was reported.
        val next = curr.copy(
            announcedPlaying = (prev.announcedPlaying && prev.trackId == curr.trackId) ||
                reports.any { it.state == ReportState.PLAYING },
            lastSyncAtMs = if (reports.isNotEmpty()) curr.lastSyncAtMs else prev.lastSyncAtMs,
            seekArmedAtMs = seek.armedAtMs,
            lastSeekReportAtMs = seek.lastReportAtMs,
        )
        return Step(reports, next)
    }

    private fun buildReports(prev: Snapshot, curr: Snapshot, seek: SeekState): MutableList<Report> {
        val reports = mutableListOf<Report>()
        // A pending seek is dropped here unless the steady-playback branch below re-arms it, so a
        // track change, pause, resume or first Playing report discards it.
        val armedAtMs = seek.armedAtMs
        seek.armedAtMs = null
        if (prev.trackId != curr.trackId) {
            prev.trackId?.let { reports.add(Report(it, prev.positionMs, ReportState.STOPPED)) }
            // With no new track, only the old track's Stopped report is sent.
            val id = curr.trackId ?: return reports
            // Starting always reports position 0, whatever position the new track already has.
            if (curr.isPlaying) reports.add(Report(id, 0, ReportState.STARTING))
            return reports
        }
        val id = curr.trackId ?: return reports
        if (curr.isPlaying && prev.isPlaying) {
            // Playback not yet announced is reported as Playing first.
            if (!prev.announcedPlaying) {
                reports.add(Report(id, curr.positionMs, ReportState.PLAYING))
                return reports
            }
            // A position jump beyond the threshold arms a seek report, sent once
            // the position has settled and not more often than every 5s.
            val seekThreshold = PlaybackSpeedUtil.scaleNoSlowdown(3_000.0, curr.playbackSpeed)
            val positionDelta = abs(curr.positionMs - prev.positionMs)
            val isSeekReport = positionDelta >= seekThreshold
            // A new jump restarts the settle wait from this tick's sync time, while a smaller move
            // keeps the earlier arming time.
            seek.armedAtMs = if (isSeekReport) curr.lastSyncAtMs else armedAtMs
            val sinceLastSync = curr.lastSyncAtMs - prev.lastSyncAtMs
            val currentArmed = seek.armedAtMs
            val lastSeekReport = seek.lastReportAtMs
            // The heartbeat wins over a due seek report and leaves the seek armed, and it is
            // skipped while the position is not advancing.
            if (sinceLastSync >= 45_000 && curr.positionMs > prev.positionMs) {
                reports.add(Report(id, curr.positionMs, ReportState.PLAYING))
            } else if (currentArmed != null && !isSeekReport &&
                curr.lastSyncAtMs - currentArmed >= 1_500 &&
                (lastSeekReport == null || curr.lastSyncAtMs - lastSeekReport >= 5_000)
            ) {
                seek.armedAtMs = null
                seek.lastReportAtMs = curr.lastSyncAtMs
                reports.add(Report(id, curr.positionMs, ReportState.PLAYING))
            }
            return reports
        }
        // Each play/pause flip reports the current position once.
        if (prev.isPlaying && !curr.isPlaying) {
            reports.add(Report(id, curr.positionMs, ReportState.PAUSED))
        } else if (!prev.isPlaying && curr.isPlaying) {
            reports.add(Report(id, curr.positionMs, ReportState.PLAYING))
        }
        return reports
    }

    /** Stopped report for the track being torn down. */
    fun stopReport(prev: Snapshot): Report? =
        prev.trackId?.let { Report(it, prev.positionMs, ReportState.STOPPED) }
}
