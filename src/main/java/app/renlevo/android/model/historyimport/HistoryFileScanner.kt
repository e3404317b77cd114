package app.renlevo.android.model.historyimport

import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Walks a file, directory or zip archive and feeds each accepted entry to an
 * [ArchiveEntryHandler], one stream at a time.
 */
object HistoryFileScanner {

    /** Read the accepted entries of the zip archive [file]. */
    fun importZip(
        file: File,
        handler: ArchiveEntryHandler,
    ) {
        // Returning false keeps an entry from being opened, and shouldSkip is asked first. Both
        // gates see the leaf name, while readEntry gets the full entry name.
        ZipArchiveReader.readEntries(file, { name ->
            // pre-filter at the zip-entry boundary
            val leaf = baseName(name)
            if (handler.shouldSkip(leaf)) {
                handler.onSkipped(leaf)
                false
            } else {
                handler.accepts(leaf)
            }
        }) { name, stream ->
            handler.readEntry(name, stream)
        }
    }

    /** Scan [file]. Files are opened, read, and closed strictly inside the
     *  loop iteration — we never retain a stream. */
    fun importPath(
        file: File,
        handler: ArchiveEntryHandler,
    ) {
        if (!file.exists()) return
        if (file.isDirectory) {
            // Sorting by path fixes the order entries are fed in, whatever order the directory
            // listing gives.
            val entries = file.walkTopDown()
                .filter { it.isFile }
                .sortedBy { it.path }
                .toList()
            for (e in entries) {
                // Nested zip → read its entries through ZipArchiveReader.

                if (e.name.lowercase().endsWith(".zip")) {
                    importZip(e, handler)
                } else if (handler.shouldSkip(e.name)) {
                    handler.onSkipped(e.name)
                } else if (handler.accepts(e.name)) {
                    feedFile(e, handler)
                }
            }
            return
        }

        if (file.name.lowercase().endsWith(".zip")) { importZip(file, handler); return }
        if (handler.shouldSkip(file.name)) {
            handler.onSkipped(file.name)
            return
        }
        // A lone file given directly is gated only by shouldSkip; accepts is not asked.
        feedFile(file, handler)
    }

    /** Open the file only long enough for the handler to drain it. */
    private fun feedFile(file: File, handler: ArchiveEntryHandler) {
        // An IOException from opening or from the handler drops just this file and the scan goes
        // on; other exceptions propagate.
        try {
            FileInputStream(file).use { stream -> handler.readEntry(file.name, stream) }
        } catch (e: IOException) {
            // unreadable file
        }
    }

    /** Strip any leading directory prefix so `<archive>/Spotify/x.json` and
     *  `x.json` are treated identically at the [ArchiveEntryHandler.shouldSkip]
     *  / [ArchiveEntryHandler.accepts] gates. */
    private fun baseName(full: String): String {
        val slash = full.lastIndexOf('/')
        val bk = full.lastIndexOf('\\')
        // Either separator counts: "a/b\\c.json" gives "c.json", and a name with no separator
        // comes back whole.
        return full.substring(maxOf(slash, bk) + 1)
    }
}
