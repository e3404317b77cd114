package app.renlevo.android.api.importer

/**
 * Why an import could not go ahead.
 */
enum class ImportError {
    /** The export held nothing to import. */
    NOTHING_IN_EXPORT,
    /** The picked file was not a zip archive. */
    NOT_A_ZIP,
    /** A zip, but not a Google Takeout export. */
    NOT_A_TAKEOUT_EXPORT,
    /** The Takeout export carried its history only as HTML. */
    TAKEOUT_HISTORY_IS_HTML,
    /**
     * These three constants have no documentation; their meaning rests on how callers use them.
     */
    LASTFM_FAILED,
    LIBRARY_FAILED,
    OFFLINE
}
