package app.renlevo.android.model.librarydoctor

/**
 * Only Found carries a row; the other outcomes carry no data.
 */
sealed class LrcLibLookupResult {
    data class Found(val row: LrcLibRow) : LrcLibLookupResult()
    data object NotFound : LrcLibLookupResult()
    data object Instrumental : LrcLibLookupResult()
    data object Failed : LrcLibLookupResult()
}
