package app.renlevo.android.model

/**
 * Pure helpers for playback reporting: the periodic-ping builder ([buildPing]) and the event
 * combiner ([mergeReports]) that folds the ping into the ordered sequence of reports.
 * No I/O, no `SharedPreferences`.
 */
object PlaybackReports {
    /** What triggered a ping; only [REFRESH] carries a position. */
    enum class StartMode {
        TRACK_START,
        RESUME,
        REFRESH,
    }

    /**
     * Builds the ping for [trackId]. On [StartMode.REFRESH] it carries the position in whole
     * seconds (never negative); otherwise the position is null.
     */
    fun buildPing(trackId: String, mode: StartMode, reportedPositionMs: Long): PlaybackEvent.Ping =
        PlaybackEvent.Ping(
            trackId = trackId,
            positionSeconds = when (mode) {
                // Negative positions count as 0. The division truncates: 2999 ms gives 2 seconds.
                StartMode.REFRESH -> (reportedPositionMs.coerceAtLeast(0L)) / 1000
                // The when has no else, so a new StartMode must be given a position rule here.
                StartMode.TRACK_START, StartMode.RESUME -> null
            },
        )

    /**
     * Fold the [ping] into the ordered report sequence. Without a ping the sequence is the bare
     * timeline. With one, stopped reports for other tracks come first, then the ping, then the
     * remaining reports in their original order.
     */
    fun mergeReports(
        ping: PlaybackEvent.Ping?,
        reports: List<PlaybackReconciler.Report>,
    ): List<PlaybackEvent> {
        // With no ping, every report is wrapped in its original order.
        if (ping == null) return reports.map { PlaybackEvent.Timeline(it) }
        // Only STOPPED reports for other track ids move ahead of the ping.
        val dangling = reports.filter {
            it.state == PlaybackReconciler.ReportState.STOPPED && it.trackId != ping.trackId
        }
        val rest = reports.filterNot { it in dangling }
        // For example, [stop A, play B] with a ping for B gives [stop A, ping B, play B].
        return dangling.map { PlaybackEvent.Timeline(it) } + ping + rest.map { PlaybackEvent.Timeline(it) }
    }

    /**
     * An event in a merged report sequence: either a [Timeline] wrapping a
     * [PlaybackReconciler.Report], or a [Ping].
     */
    sealed interface PlaybackEvent {
        data class Timeline(val report: PlaybackReconciler.Report) : PlaybackEvent
        data class Ping(val trackId: String, val positionSeconds: Long?) : PlaybackEvent
    }
}
