package app.renlevo.android.api.importer

import app.renlevo.android.model.historyimport.HistoryImportReport
import app.renlevo.android.model.historyimport.ImportLedger
import app.renlevo.android.model.historyimport.PlannedScrobble

/**
 * Filters out candidates already committed under the ledger, either by their
 * ledger key or by a play of the same song at the same time.
 */
internal class PendingFilter(
    private val report: HistoryImportReport,
    private val ledger: ImportLedger,
) {
    /**
     * Both checks are needed: a play under a different ledger key but with the same song and time
     * is still skipped. Report order is kept.
     */
    suspend fun run(): List<PlannedScrobble> = report.plan.toSend.filter { candidate ->
        !ledger.hasKey(candidate.ledgerKey) &&
            !ledger.hasPlayNear(candidate.songId, candidate.timeMilliseconds)
    }
}
