package app.renlevo.android.model

/**
 * Rows for choosing what the mirror covers. The first row stands for the whole
 * library and comes before one row per folder.
 */
object MirrorRows {

    /**
     * Ids are "all" for the whole-library row and "library." plus the folder id for other rows.
     */
    data class Row(val id: String, val title: String, val isOn: Boolean, /** null → the whole-library row. */ val folderId: String?)

    fun buildRows(selection: LibrarySelection, allRowTitle: String): List<Row> =
        listOf(Row("all", allRowTitle, selection.isAllSelected, folderId = null)) +
            selection.available.map { folder ->
                Row("library." + folder.id, folder.name, selection.isSelected(folder.id), folder.id)
            }

    /** Dispatch one row to exactly one callback — the whole-library row (folderId == null) only ever toggles All. */
    fun dispatch(row: Row, onFolder: (String) -> Unit, onAll: () -> Unit) {
        // Only the whole-library row built here has a null folderId, so folder rows never reach
        // onAll.
        if (row.folderId != null) onFolder(row.folderId) else onAll()
    }
}
