package app.renlevo.android.api.librarydoctor

import app.renlevo.android.model.ScanStatus
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Polls a scan-status source until a just-triggered scan has finished. Completion is the
 * scanning flag dropping false; given a `previous` status, only a `lastScan` that moved past it
 * confirms a scan ran. Gives up (`false`) after [maxPolls] polls or when a sleep fails.
 * [sleep] is injectable so tests never sleep.
 */
class ScanCompletionPoller(
    private val scanStatus: suspend () -> ScanStatus,
    private val pollIntervalMillis: Long = 3_000,
    maxPolls: Int = 60,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
) {
    // Clamped so a zero or negative count still reads the status once.
    private val maxPolls = maxOf(1, maxPolls)

    /** @return true = the scan finished; false = gave up -> re-verify another way. */
    suspend fun awaitScanChange(previous: ScanStatus?): Boolean {
        for (poll in 0 until maxPolls) {
            if (poll > 0) {
                // No pause before the first read. If the sleep itself fails, give up rather than
                // poll without a pause.
                try { sleep(pollIntervalMillis) } catch (e: CancellationException) { throw e } catch (_: Exception) { return false }
            }
            // Checked after each sleep so a cancelled caller gets false without another status
            // read.
            if (!coroutineContext.isActive) return false
            // transient read failure — keep polling
            val status = try { scanStatus() } catch (e: CancellationException) { throw e } catch (_: Exception) { continue }
            if (status.scanning) continue   // a scan is running — wait for it to complete
            if (previous == null) return true   // no baseline — one settled idle state is the best evidence
            // A null lastScan never confirms. An unchanged value means the triggered scan has not
            // been recorded yet.
            if (status.lastScan != null && status.lastScan != previous.lastScan) return true   // the triggered scan ran
            // Settled idle with last_scan unchanged — keep polling.
        }
        return false
    }
}
