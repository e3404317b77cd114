package app.renlevo.android.api.librarydoctor

/** Outcome of polling for served lyrics. */
enum class VerificationResult {
    /**
     * Only FIXED means a poll verified the lyrics.
     */
    FIXED,
    OTHER_LYRICS_SERVED,
    NOT_SERVED,
}
