package app.renlevo.desktop.scenes

import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.RubySegmenter
import app.renlevo.desktop.lyrics.LyricsFurigana
import kotlinx.coroutines.CoroutineScope

/** Looks up the segments for every line of [lyrics], keyed by line index. */
internal class LyricSegmentsLoader(private val lyrics: Lyrics) {

    /**
     * Only each line's text is passed on, in the same order as lyrics.lines.
     */
    suspend fun CoroutineScope.runSuspend(): Map<Int, List<RubySegmenter.Segment>> {
        val originalRaw = lyrics.lines.map { it.text }
        return LyricsFurigana.segmentsFor(originalRaw)
    }
}
