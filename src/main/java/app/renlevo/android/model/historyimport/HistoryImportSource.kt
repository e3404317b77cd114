package app.renlevo.android.model.historyimport

/**
 * An [ArchiveEntryHandler] that collects what it reads into an [ImportBundle].
 */
interface HistoryImportSource : ArchiveEntryHandler {
    /** Entry names reported by this source; empty by default. */
    val ignoredNames: List<String> get() = emptyList()

    /** Number of skipped entries; zero by default. */
    val skippedCount: Int get() = 0

    /** Snapshot of what the source has read from the fed entries. */
    val bundle: ImportBundle
}
