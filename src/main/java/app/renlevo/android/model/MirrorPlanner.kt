package app.renlevo.android.model

/**
 * Pure planning for the library mirror. Every input the decision depends on —
 * clock, enabled state, schedule, candidate set, mirrored set, free bytes,
 * metering — is a parameter.
 */
object MirrorPlanner {

    fun decide(
        enabled: Boolean,
        nowMs: Long,
        lastRunAtMs: Long?,
        schedule: MirrorSchedule,
        force: Boolean,
        candidateIds: List<String>,
        alreadyMirrored: Set<String>,
        guards: LibraryMirrorGuards,
        freeBytes: Long,
        onMetered: Boolean,
        busy: Boolean,
        knownLibraryBytes: Long,
    ): MirrorDecision {
        // A forced run skips the switch and schedule checks. Otherwise both the
        // opt-in switch and the schedule's spacing are respected, so a pass that
        // just ran is not repeated.
        if (!force) {
            if (!enabled) return MirrorDecision.SkipReason.Off
            // MANUAL has no interval, so without force it always yields Off.
            val interval = schedule.intervalSeconds()
                ?: return MirrorDecision.SkipReason.Off
            // With no recorded run, the first automatic pass is due at once.
            if (lastRunAtMs != null) {
                // Example: DAILY with a last run at 0 gives a next run at 86,400,000 ms.
                val nextRunAtMs = lastRunAtMs + interval * 1000L
                if (nowMs < nextRunAtMs) return MirrorDecision.SkipReason.NotDue(nextRunAtMs)
            }
        }
        // Busy and metered checks still apply to forced runs.
        if (busy) return MirrorDecision.SkipReason.Busy
        if (guards.wifiOnly && onMetered) return MirrorDecision.SkipReason.Metered

        // Order follows the candidate list. Duplicates cannot inflate the
        // backlog or the per-run budget.
        val missing = LinkedHashSet<String>()
        for (id in candidateIds) {
            if (id.isNotBlank() && id !in alreadyMirrored) missing.add(id)
        }
        if (missing.isEmpty()) return MirrorDecision.SkipReason.UpToDate

        val perTrack = estimateBytesPerTrack(guards, knownLibraryBytes, alreadyMirrored.size)
        val spare = freeBytes - guards.floorBytes
        // Not even one track fits above the storage floor.
        if (spare < perTrack) {
            return MirrorDecision.SkipReason.LowStorage(
                freeBytes = freeBytes,
                floorBytes = guards.floorBytes,
                missingCount = missing.size,
            )
        }
        // The value is clamped before toInt so a huge free space cannot wrap. Example: 5 GB free,
        // a 2 GB floor and 10 MB per track give 300.
        val byStorage = (spare / perTrack).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        val fits = minOf(missing.size, minOf(byStorage, guards.maxTracksPerRun))

        return MirrorDecision.Run(
            trackIds = missing.take(fits),
            deferred = missing.size - fits,
        )
    }

    /** Bytes one track costs: the measured mean once there is data, the static guard before that. */
    fun estimateBytesPerTrack(
        guards: LibraryMirrorGuards,
        knownLibraryBytes: Long,
        knownTracks: Int,
    ): Long {
        // The floor of 1 keeps the later division by perTrack from dividing by zero.
        if (knownTracks <= 0 || knownLibraryBytes <= 0) return guards.estimatedBytesPerTrack.coerceAtLeast(1L)
        return (knownLibraryBytes / knownTracks).coerceAtLeast(1L)
    }
}
