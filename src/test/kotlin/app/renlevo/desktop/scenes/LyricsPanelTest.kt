/*
 * Checks two parts of the lyrics panel without drawing it. LyricsHighlighter runs as a coroutine
 * under runTest's virtual clock: it reads a position the test moves through a lambda and writes
 * the sung line's index and the position it was sung at into state holders. LyricSegmentsLoader
 * splits lines into segments with readings, keyed by line index.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import app.renlevo.android.model.HighlightMode
import app.renlevo.android.model.LyricLine
import app.renlevo.android.model.Lyrics
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest

/** The lyrics panel lights the line being sung as the playing position moves, and shows furigana over Japanese lines. */
class LyricsPanelTest {
    @Test
    fun theSungLineFollowsThePosition() = runTest {
        // Synced lines start at 500, 3200 and 6800 ms; the start times are passed to the
        // highlighter as a separate list, with a missing start read as 0.
        val lyrics = Lyrics(synced = true, rawLines = listOf(LyricLine(500, "one"), LyricLine(3200, "two"), LyricLine(6800, "three")))
        var position = 0L
        val index = mutableIntStateOf(-1)
        val sungAt = mutableLongStateOf(0L)
        // Run in a child coroutine so advanceTimeBy moves virtual time under it while the test
        // changes position between steps.
        val job = launch {
            LyricsHighlighter(true, HighlightMode.LINE_ONLY, { position }, lyrics.lines.map { it.startMs ?: 0L }, lyrics,
                index, mutableStateOf(emptySet()), sungAt).run()
        }
        advanceTimeBy(100)
        // At 0 ms, before the first line at 500 ms, no line is sung and the index stays -1.
        assertEquals(-1, index.intValue)
        position = 4000
        advanceTimeBy(300)
        // 4000 ms lies between 3200 and 6800, so the second line, index 1, is sung, and sungAt
        // holds that position.
        assertEquals(1, index.intValue)
        assertEquals(4000, sungAt.longValue)
        position = 9000
        advanceTimeBy(300)
        // 9000 ms is past the last start at 6800, so the last line, index 2, is sung.
        assertEquals(2, index.intValue)
        // Cancelled so the test scope does not wait on the highlighter if it is still running.
        job.cancel()
    }

    @Test
    fun furiganaReadsTheKanjiOfAJapaneseLine() = runTest {
        val lyrics = Lyrics(rawLines = listOf(LyricLine(0, "東京の空へ"), LyricLine(900, "plain words")))
        val segments = with(LyricSegmentsLoader(lyrics)) { runSuspend() }
        assertEquals(setOf(0), segments.keys)
        // The kanji pair comes back as one segment carrying its kana reading.
        assertEquals("とうきょう", segments.getValue(0).first { it.text == "東京" }.reading)
    }
}
