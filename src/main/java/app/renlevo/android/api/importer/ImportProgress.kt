package app.renlevo.android.api.importer

import app.renlevo.android.model.historyimport.HistoryImportResult

/** Where an import stands, as [HistoryImportState.phase] shows it. */
sealed interface ImportProgress {
    /** Nothing read yet. */
    data object Starting : ImportProgress
    /** Reading the picked export. */
    data object Reading : ImportProgress
    /** Matching what was read against the library, the ledger and the server's plays. */
    data object Planning : ImportProgress
    /** The plan stands in [HistoryImportState.report], or the problem in [HistoryImportState.problem]. */
    data object Idle : ImportProgress
    /** [page] of [pages] of the Last.fm history read. */
    data class PageProgress(val page: Int, val pages: Int) : ImportProgress
    /** [sent] of [total] plays sent to the server. */
    data class Sending(val sent: Int, val total: Int) : ImportProgress
    data object Cancelled : ImportProgress
    data class Done(val result: HistoryImportResult) : ImportProgress
}
