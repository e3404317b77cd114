package app.renlevo.android.model.librarydoctor

/** What the lookup means for one song — left out with a reason, or a file to write. */
sealed class LookupResult {
    /**
     * Every outcome except a write travels with its reason here.
     */
    data class LeftOut(
        val reason: LyricsLookupOutcome,
    ) : LookupResult()

    /**
     * This is built only when the found row passes every match check.
     */
    data class Write(
        val found: LyricsFound,
    ) : LookupResult()
}
