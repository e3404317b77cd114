package app.renlevo.android.api.librarydoctor

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Splits candidate track ids into those [hasLyrics] confirms and those still pending, re-checking
 * the pending ones up to [maxPolls] times, [pollIntervalMillis] apart. A failing check counts as
 * no lyrics.
 */
class LyricsPartitioner(
    private val hasLyrics: suspend (trackId: String) -> Boolean,
    private val pollIntervalMillis: Long = 3_000,
    maxPolls: Int = 10,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
) {
    // Clamped so a zero or negative count still runs one checking pass.
    private val maxPolls = maxOf(1, maxPolls)

    suspend fun partitionByLyrics(candidateTrackIds: List<String>): LibraryDoctorLyricsVerification {
        val served = mutableListOf<String>()
        var stillPending = candidateTrackIds
        for (poll in 0 until maxPolls) {
            // Cancellation ends the loop early and returns the partial split instead of throwing.
            if (stillPending.isEmpty() || !coroutineContext.isActive) break
            // No pause before the first pass.
            if (poll > 0) sleep(pollIntervalMillis)
            val stillWaiting = mutableListOf<String>()
            for (id in stillPending) {
                // Cancellation is rethrown so it isn't read as "no lyrics". Other failures leave
                // the id pending for the next pass.
                val has = try { hasLyrics(id) } catch (e: CancellationException) { throw e } catch (_: Exception) { false }
                if (has) served += id else stillWaiting += id
            }
            stillPending = stillWaiting
        }
        return LibraryDoctorLyricsVerification(served, stillPending)
    }
}
