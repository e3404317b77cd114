package app.renlevo.desktop.scenes

import app.renlevo.android.model.historyimport.HistoryBatchImporter
import app.renlevo.android.model.historyimport.HistoryImportBatch
import java.io.File

/** Hands each of [files] to [HistoryBatchImporter], reading into the batch's scope. */
internal fun importFilesIntoBatch(files: List<File>): suspend (HistoryImportBatch.Scope) -> Unit = { scope ->
    for (file in files) {
        // Files are imported one at a time in list order. An exception from one file skips all the
        // files after it.
        HistoryBatchImporter.importFile(file, scope)
    }
}
