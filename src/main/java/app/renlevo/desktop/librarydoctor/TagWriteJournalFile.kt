package app.renlevo.desktop.librarydoctor

import java.nio.file.Path

/** One tag-tool journal on disk together with its parsed entries. */
data class TagWriteJournalFile(
    val path: Path,
    val entries: List<TagWriteJournalEntry>,
) {
    /** ISO date of the run, taken from its first entry. */
    val date: String? get() = entries.firstOrNull()?.date

    /** Shared restore link when this journal is a Restore run ([TagWriteJournalEntry.restoreOf]). */
    val restoreOf: String? get() = entries.firstOrNull { it.restoreOf != null }?.restoreOf

    /** File paths touched by the run, deduped — one row per file in a run. */
    val filePaths: List<String> get() = entries.map { it.filePath }.distinct()
}
