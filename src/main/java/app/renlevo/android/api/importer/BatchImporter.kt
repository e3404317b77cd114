package app.renlevo.android.api.importer

import app.renlevo.android.model.historyimport.ImportLedger
import app.renlevo.android.model.historyimport.PlannedScrobble
import kotlin.jvm.internal.Ref

/**
 * Submits one batch of plays to the destination and, on success, commits them
 * to the ledger in memory (a failed submission leaves the ledger untouched and
 * returns `false`). Every 10 successes it persists the ledger.
 */
internal class BatchImporter(
    private val source: ImportSource,
    private val batch: List<PlannedScrobble>,
    private val ledger: ImportLedger,
    private val counter: Ref.IntRef,
    private val importer: HistoryImporter,
    private val key: String,
) {
    suspend fun run(): Boolean {
        val ok = try {
            source.saveEntries(batch, "RenleVo Import")
            true
        } catch (e: Exception) {
            false
        }
        if (!ok) return false
        // Plays are committed only after saveEntries returns, so a failed batch stays pending for
        // PendingFilter.
        batch.forEach { ledger.addPlay(it) }
        // The counter is shared across batches. With 25 successes, the ledger is persisted after
        // the 10th and 20th, leaving 5 unpersisted here.
        counter.element++
        if (counter.element >= 10) {
            this.importer.persistLedgerFor(ledger, key)
            counter.element = 0
        }
        return true
    }
}
