/*
 * Applies one row through the controller: a row with a trash target is moved there and that call's
 * result is returned, while any other row is written and gets null.
 */
package app.renlevo.desktop.librarydoctor

import app.renlevo.desktop.librarydoctor.LibraryDoctorController.Row

internal fun applyRow(
    controller: LibraryDoctorController,
    row: Row,
    journal: TagWriteJournal,
): String? {
    val trash = row.trash
    return if (trash != null) {
        controller.moveRowToTrash(row, trash, journal)
    } else {
        controller.writeRow(row, journal)
        null
    }
}
