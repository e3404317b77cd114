package app.renlevo.android.model.historyimport

/** Why an export can't be read. */
enum class ExportError {
    NOTHING_IN_EXPORT,
    NOT_A_ZIP,
    NOT_A_TAKEOUT_EXPORT,
    /**
     * The Takeout history is present but as HTML, which cannot be read.
     */
    TAKEOUT_HISTORY_IS_HTML,
}
