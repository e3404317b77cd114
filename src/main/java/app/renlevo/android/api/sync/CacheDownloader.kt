package app.renlevo.android.api.sync

import app.renlevo.android.model.offline.StopReason
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

/**
 * Downloads a list of paths into the file cache through [StoreCallbacks],
 * reporting progress along the way.
 */
object CacheDownloader {

    suspend fun downloadAll(
        paths: List<String>,
        callbacks: StoreCallbacks,
        onProgress: suspend (done: Int, total: Int) -> Unit,
    ): Outcome {
        var fetched = 0
        var alreadyStored = 0
        var missing = 0
        // Consecutive UNAVAILABLE results; reset by a successful store.
        var unavailableStreak = 0

        fun outcome(stop: StopReason) = Outcome(fetched, alreadyStored, missing, stop)

        // forEachIndexed is inline, so each return ends downloadAll itself. An empty list returns
        // FINISHED with zero counts and no progress call.
        paths.forEachIndexed { index, path ->
            if (!coroutineContext.isActive) return outcome(StopReason.CANCELLED)
            if (callbacks.hasOnDisk(path)) {
                alreadyStored++
            } else {
                // Checked only before a real download, so files already on disk still count while
                // downloads are disallowed.
                if (!callbacks.isAllowed()) return outcome(StopReason.NOT_ALLOWED)
                when (callbacks.store(path)) {
                    StoreResult.STORED -> {
                        fetched++
                        unavailableStreak = 0
                    }
                    // MISSING neither resets nor extends the unavailable streak.
                    StoreResult.MISSING -> missing++
                    StoreResult.UNAVAILABLE -> {
                        unavailableStreak++
                        // Three unavailable answers in a row: give up on the server.
                        if (unavailableStreak >= 3) return outcome(StopReason.SERVER_GONE)
                    }
                }
            }
            // Report on the first item, every 50th item and the last one.
            if (index % 50 == 0 || index == paths.size - 1) {
                // With 120 paths this reports 1, 51, 101 and 120. Early returns skip the final
                // report.
                onProgress(index + 1, paths.size)
            }
        }
        return outcome(StopReason.FINISHED)
    }

    /** Result of one [downloadAll] run and why it stopped. */
    data class Outcome(
        val fetched: Int = 0,
        val alreadyStored: Int = 0,
        val missing: Int = 0,
        val stop: StopReason = StopReason.FINISHED,
    )
}
