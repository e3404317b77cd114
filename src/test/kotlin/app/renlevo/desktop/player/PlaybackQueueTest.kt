/*
 * Exercises PlaybackQueue on five tracks, starting at the last one (index 4). It covers the end of
 * the queue, previous at the start, shuffle and restore, and inserting or removing tracks. Each
 * call returns a new queue, so the shared queue field stays the same across assertions.
 * advanceAuto and advanceManual return a step whose queue and playing flag are checked.
 */
package app.renlevo.desktop.player

import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.Track
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PlaybackQueueTest {
    private val tracks = (1..5).map { Track("t$it", "Track $it") }
    private val queue = PlaybackQueue().withTracks(tracks, 4)

    @Test
    fun theEndOfTheQueueStopsWrapsOrRepeats() {
        assertFalse(queue.advanceAuto().playing)
        assertEquals(0, queue.copy(repeatMode = RepeatMode.ALL).advanceAuto().queue.index)
        val one = queue.copy(repeatMode = RepeatMode.ONE)
        // Repeat one stays at index 4 on an automatic advance, but a manual advance still moves
        // and wraps to 0.
        assertEquals(4, one.advanceAuto().queue.index)
        assertEquals(0, one.advanceManual().queue.index)
        // Two cycles from the default mode land on ONE.
        assertEquals(RepeatMode.ONE, queue.cycleRepeatMode().cycleRepeatMode().repeatMode)
    }

    @Test
    fun previousStopsAtTheStartUnlessRepeatingAll() {
        val first = queue.jumpTo(0)
        assertEquals(0, first.previous().index)
        assertEquals(4, first.copy(repeatMode = RepeatMode.ALL).previous().index)
        assertEquals(3, queue.previous().index)
    }

    @Test
    fun shuffleKeepsTheCurrentTrackAndRestoresTheOrder() {
        val shuffled = queue.jumpTo(2).withShuffle(true)
        assertEquals("t3", shuffled.currentTrack?.id)
        assertEquals(tracks.toSet(), shuffled.tracks.toSet())
        val restored = shuffled.advanceManual().queue.withShuffle(false)
        assertEquals(tracks, restored.tracks)
        // After restoring, the index follows whichever track came after the shuffled start, looked
        // up in the original order.
        assertEquals(restored.tracks.indexOf(shuffled.tracks[shuffled.index + 1]), restored.index)
    }

    @Test
    fun queuedTracksGoAfterTheCurrentOneOrLast() {
        val extra = listOf(Track("x", "X"))
        val at2 = queue.jumpTo(1)
        assertEquals("x", at2.enqueueNext(extra).tracks[2].id)
        assertEquals("x", at2.enqueueLast(extra).tracks.last().id)
        // Removing index 0 while at index 1 keeps t2 current, so the index shifts down by one.
        val removed = at2.removeAt(0)
        assertEquals("t2", removed.currentTrack?.id)
        // Keeping up to index 1 drops every track after it.
        assertTrue(at2.keepUpToCurrent().remainingCount == 0)
    }
}
