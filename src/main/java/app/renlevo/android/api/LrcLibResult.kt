package app.renlevo.android.api

import app.renlevo.android.model.Lyrics

/** What one LRCLIB lookup gave: lyrics, no match, or a failed request. */
sealed interface LrcLibResult {
    data class Found(val lyrics: Lyrics) : LrcLibResult
    data object NotFound : LrcLibResult
    data object Failed : LrcLibResult

    fun lyricsOrNull(): Lyrics? = (this as? Found)?.lyrics
}
