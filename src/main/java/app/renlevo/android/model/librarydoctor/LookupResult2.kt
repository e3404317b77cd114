package app.renlevo.android.model.librarydoctor

/**
 * Only Found carries a row; the other outcomes carry no data.
 */
sealed class LookupResult2 {
    data class Found(val row: LrcLibRow) : LookupResult2()
    data object NotFound : LookupResult2()
    data object Instrumental : LookupResult2()
    data object Failed : LookupResult2()
}
