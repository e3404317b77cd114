/*
 * Restores the tag-write entries of one journal file onto the files under a chosen export folder
 * and returns the restorer's result list.
 */
package app.renlevo.desktop.scenes

import app.renlevo.desktop.librarydoctor.LibraryDoctorPaths
import app.renlevo.desktop.librarydoctor.TagWriteJournal
import app.renlevo.desktop.librarydoctor.TagWriteJournalFile
import app.renlevo.desktop.librarydoctor.TagWriteRestoreResult
import app.renlevo.desktop.librarydoctor.TagWriteRestorer
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

internal class ExportLibraryJob(
    private val file: TagWriteJournalFile,
    private val exportPath: Path,
) {
    suspend fun runExport(scope: CoroutineScope): List<TagWriteRestoreResult> {
        val journalDir = LibraryDoctorPaths.journalPath
        // The journal folder is created first, if absent, so the TagWriteJournal built on it below
        // has a directory to write into.
        Files.createDirectories(journalDir)
        return TagWriteRestorer.restore(
            entries = file.entries,
            rootPath = file.path.fileName.toString(),
            root = exportPath,
            journal = TagWriteJournal(journalDir),
        )
    }
}
