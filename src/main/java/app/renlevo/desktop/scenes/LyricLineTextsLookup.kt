package app.renlevo.desktop.scenes

import app.renlevo.android.model.Lyrics
import app.renlevo.desktop.lyrics.LyricsFurigana
import kotlinx.coroutines.CoroutineScope

/**
 * Looks up a plain-text line for each line of [lyrics], keyed by line index.
 */
private class LyricLineTextsLookup(private val lyrics: Lyrics) {

    suspend fun CoroutineScope.runSuspend(): Map<Int, String?> {
        // Only each line's text is passed on, in line order; a line's value may be null.
        val originalRaw = lyrics.lines.map { it.text }
        return LyricsFurigana.textsFor(originalRaw)
    }
}
