package app.renlevo.android.model.librarydoctor

/**
 * A problem that stops the duplicate copies from being handled.
 */
enum class DuplicateIssue {
    FILES_NOT_READ,
    COPIES_NOT_SEPARABLE,
    SAME_FILE_FOR_TWO_TRACKS,
    KEEP_AND_TRASH_OVERLAP,
    UNKNOWN_COPY,
    NOTHING_TO_TRASH,
}
