package app.renlevo.android.model.librarydoctor

/**
 * Verdict of [LyricsMatcher.verdictFor] on a written `.lrc` file.
 */
enum class ArtworkState {
    /**
     * Only REMOVE makes applyVerdict change the file.
     */
    REMOVE,
    CHANGED_SINCE,
    MISSING
}
