package app.renlevo.android.model.librarydoctor

/**
 * How a lyrics lookup ended.
 */
enum class LyricsLookupOutcome {
    /** The catalogue was searched and carries no lyrics for it. */
    NOT_ON_LRCLIB,

    /** Candidates were found but none matched closely enough to trust. */
    NOT_SURE,

    /** The catalogue records the song as instrumental. */
    INSTRUMENTAL,

    /** The lookup itself failed. */
    LOOKUP_FAILED,

    /** The server gave no answer at all. */
    SERVER_DID_NOT_ANSWER,

    /** The server answered without carrying the track's title or artist. */
    MISSING_SONG_DETAILS,

    /** The name in the file is not the server's name. */
    FILE_NAME_NOT_THE_SERVERS,
}
