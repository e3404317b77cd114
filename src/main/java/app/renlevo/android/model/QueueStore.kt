package app.renlevo.android.model

/**
 * Pure decisions for the stop report and for the latch that holds back sends after it.
 * The latch remembers the stopped track and whether a "not playing" state has been seen since.
 */
object QueueStore {
    /**
     * trackId is the stopped track; sawNotPlaying records whether a not-playing state has been
     * seen since the stop.
     */
    data class Stopped(val trackId: String, val sawNotPlaying: Boolean)

    data class Verdict(val sends: Boolean, val latch: Stopped?)

    /**
     * The stop arm: no snapshot or no report gives neither report nor latch; otherwise the report is
     * returned with a latch on its track, which counts "not playing" as seen unless guarded.
     */
    fun decideFromReport(
        report: PlaybackReconciler.Snapshot?,
        guarded: Boolean,
    ): Stop {
        val s = report ?: return Stop(null, null)
        val r = PlaybackReconciler.stopReport(s) ?: return Stop(null, null)
        /**
         * Unguarded, the latch starts with sawNotPlaying set, so the next judge on our track
         * playing sends at once.
         */
        return Stop(report = r, latch = Stopped(r.trackId, sawNotPlaying = !guarded))
    }

    /**
     * The guard:
     *  - no latch → send;
     *  - no server-current track → hold, recording that "not playing" was seen;
     *  - another track → send and drop the latch;
     *  - our track, not playing → hold, recording that "not playing" was seen;
     *  - our track, playing → send and drop the latch if "not playing" was seen, else hold.
     */
    fun judge(
        item: Stopped?,
        currentTrack: String?,
        current: Boolean,
    ): Verdict {
        val item = item ?: return Verdict(true, null)
        // No server-current track counts the same as not playing.
        if (currentTrack == null) return Verdict(false, item.copy(sawNotPlaying = true))
        val ours = currentTrack == item.trackId
        if (!ours) return Verdict(true, null)
        if (!current) return Verdict(false, item.copy(sawNotPlaying = true))
        // Our track playing releases the latch only after a not-playing state has passed; until
        // then sends stay held and the latch is kept as is.
        return if (item.sawNotPlaying) Verdict(true, null) else Verdict(false, item)
    }

    data class Stop(
        val report: PlaybackReconciler.Report?,
        val latch: Stopped?,
    )
}
