/*
 * Each constant is a cause carried by a ReportOnly fix status. LibraryDoctorPlanner.plan produces
 * ALBUM_CHANGED_ON_SERVER, FIX_WOULD_NOT_JOIN, UNREADABLE and NOTHING_TO_CHANGE itself.
 */
package app.renlevo.android.model.librarydoctor

/**
 * Why a Library Doctor fix is not offered.
 */
enum class LibraryDoctorSkipReason {
    NOT_SCANNED_YET,
    FILES_MISSING,
    UNSUPPORTED_FORMAT,
    UNREADABLE,
    DUPLICATES_ARE_REPORT_ONLY,
    SERVER_SPLITS_BY_SOMETHING_ELSE,
    NOT_ONE_FOLDER,
    SAME_SONG_TWICE,
    TWO_EDITIONS_MERGED,
    NUMBER_USED_TWICE,
    PARTIAL_ALBUM_IS_INFORMATIONAL,
    FIX_WOULD_NOT_JOIN,
    DATE_IS_THE_YEAR_IN_M4A,
    NO_PICTURE_TO_COPY,
    PICTURE_NOT_JPEG_OR_PNG,
    NOTHING_RECOVERABLE,
    RELEASE_DATE_ATOM_IN_M4A,
    SERVER_GROUPS_BY_OTHER_TAGS,
    NOTHING_TO_CHANGE,
    ALBUM_CHANGED_ON_SERVER,
}
