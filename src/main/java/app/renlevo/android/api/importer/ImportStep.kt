package app.renlevo.android.api.importer

import app.renlevo.android.model.historyimport.HistoryImportSource
import app.renlevo.android.model.historyimport.ImportAnalyzer
import app.renlevo.android.model.historyimport.ImportSource

import kotlinx.coroutines.CoroutineScope

/**
 * Loads a history source, hands it to [prepareSource], then analyzes it against [importSource].
 */
internal suspend fun importAnalyzeStep(
    scope: CoroutineScope,
    loadSource: () -> HistoryImportSource,
    prepareSource: suspend (HistoryImportSource) -> Unit,
    importSource: ImportSource,
) = loadSource().let { historySource ->
    prepareSource(historySource)
    // Analysis runs only after prepareSource finishes, on the same single loaded instance, so any
    // changes made during preparation are already visible to it.
    ImportAnalyzer.analyze(importSource, historySource)
}
