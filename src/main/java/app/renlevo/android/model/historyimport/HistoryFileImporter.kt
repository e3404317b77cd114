package app.renlevo.android.model.historyimport

import java.io.File
import java.io.IOException

/** Reads one history file, folder or zip through its source and hands the bundle to a sink. */
object HistoryFileImporter {
    @Throws(IOException::class)
    fun importFile(file: File, sink: HistorySink) {
        val source = WatchHistoryParser.HistoryImporter()
        HistoryImporter.importHistory(file, source)
        sink.accept(source.bundle)
    }
}
