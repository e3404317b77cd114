package app.renlevo.desktop.librarydoctor

import app.renlevo.desktop.data.AppDirectories
import java.nio.file.Path

/**
 * Where the Library Doctor keeps its data: its own state (the journal) and its cached scans stay apart.
 */
internal object LibraryDoctorPaths {
    /** The metadata push journal, kept with the app's state. */
    fun journal(): Path = AppDirectories.stateDir().resolve("MetadataPushJournal")
    val journalPath: Path get() = journal()

    /** Where the Library Doctor keeps its cache. */
    fun dataRoot(): Path = AppDirectories.cacheDir().resolve("LibraryDoctor")
}
