package app.renlevo.android.model.librarydoctor

/**
 * Outcome of [FileChecker.applyVerdict]. `REMOVED` and `PUT_BACK` mean the
 * file was acted on; `CHANGED_SINCE` and `MISSING` mean it was left alone.
 */
enum class WriteErrors {
    REMOVED,
    PUT_BACK,
    /**
     * Also returned, without reading the file, for names not ending in `.lrc`.
     */
    CHANGED_SINCE,
    MISSING
}
