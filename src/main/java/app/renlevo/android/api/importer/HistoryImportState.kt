package app.renlevo.android.api.importer

import app.renlevo.android.model.historyimport.HistoryImportReport
import app.renlevo.android.model.historyimport.HistoryImportResult

/**
 * The immutable state the import screen observes. [report] is the dry-run
 * plan; [result] is the import outcome. [sendPlays]/[sendLikes]/[sendPlaylists]
 * are the three toggleable scopes.
 */
data class HistoryImportState(
    val phase: ImportProgress = ImportProgress.Starting,
    val problem: ImportError? = null,
    val report: HistoryImportReport? = null,
    val result: HistoryImportResult? = null,
    val sendPlays: Boolean = true,
    val sendLikes: Boolean = true,
    val sendPlaylists: Boolean = true,
) {
    /** True when [phase] is one of the settled phases. */
    val isSettled: Boolean
        get() = phase == ImportProgress.Idle ||
            phase == ImportProgress.Cancelled || phase is ImportProgress.Done
}
