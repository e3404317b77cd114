package app.renlevo.desktop.librarydoctor

import app.renlevo.desktop.librarydoctor.LibraryDoctorController.LyricsRow

/**
 * Tag writes always return null; otherwise the result is whatever trashing returns.
 */
internal fun applyLyrics(
    controller: LibraryDoctorController,
    row: LyricsRow,
    journal: TagWriteJournal,
): String? {
    val trash = row.trash
    return if (trash != null) {
        controller.trashRowOf(row, trash, journal)
    } else {
        controller.writeRowTagsOf(row, journal)
        null
    }
}
