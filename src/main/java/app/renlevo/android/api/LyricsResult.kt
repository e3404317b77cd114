package app.renlevo.android.api

import app.renlevo.android.model.Lyrics

/** Distinguishes found lyrics, "no displayable lyrics" and failure. */
internal sealed interface LyricsResult {
    data class Found(val value: Lyrics) : LyricsResult
    data object Empty : LyricsResult
    data object Failed : LyricsResult

    /**
     * Null for both Empty and Failed.
     */
    val lyricsOrNull: Lyrics? get() = (this as? Found)?.value
}
