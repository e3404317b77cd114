package app.renlevo.android.model

/**
 * Why the "because you listened to" shelf came back empty.
 */
enum class HiddenReason {
    NO_HISTORY,
    NO_ARTIST_NAME,
    NO_SIMILAR_IN_LIBRARY,
    LOOKUP_FAILED,
    ;

    /** The message explaining why the shelf is hidden. */
    val hiddenMessage: String
        get() = when (this) {
            NO_HISTORY -> "Hidden for now: play a few songs on this device first."
            NO_ARTIST_NAME -> "Hidden for now: the songs you played last have no artist name to look up."
            NO_SIMILAR_IN_LIBRARY -> "Hidden for now: none of the similar songs are in your library."
            // Only this reason says Home retries; the others depend on what was played or is in
            // the library.
            LOOKUP_FAILED -> "Hidden for now: similar songs could not be looked up. Home tries again next time."
        }
}
