package app.renlevo.android.model.historyimport

import java.io.File
import java.io.IOException

object HistoryImporter {
    // The client is passed on to the scanner as its entry handler.
    @Throws(IOException::class)
    fun importHistory(file: File, client: HistoryImportSource) {
        // Throws ClassCastException unless the client also implements ArchiveEntryHandler.
        HistoryFileScanner.importPath(file, client as ArchiveEntryHandler)
    }
}
