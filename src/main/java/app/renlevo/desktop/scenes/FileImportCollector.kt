package app.renlevo.desktop.scenes

import app.renlevo.android.model.historyimport.HistoryFileImporter
import app.renlevo.android.model.historyimport.HistoryImportSession
import app.renlevo.android.model.historyimport.HistorySink
import java.io.File

/** Hands each of [files] to [HistoryFileImporter], reading into the session's scope. */
internal fun importFilesIntoSession(files: List<File>): suspend (HistoryImportSession.Scope) -> Unit = { scope ->
    for (file in files) {
        // The scope must also be a HistorySink, or the cast throws on the first file. Files run in
        // list order, and a failure stops the rest.
        HistoryFileImporter.importFile(file, scope as HistorySink)
    }
}
