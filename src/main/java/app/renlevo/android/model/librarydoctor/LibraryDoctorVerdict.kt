package app.renlevo.android.model.librarydoctor

/** What the disk check says about the files behind a finding. */
enum class LibraryDoctorVerdict {
    CONFIRMED,
    FILES_MISSING,
    UNSUPPORTED_FILES,
    UNREADABLE,
    NOT_SCANNED_YET,
    SERVER_GROUPS_BY_OTHER_TAGS,
}
