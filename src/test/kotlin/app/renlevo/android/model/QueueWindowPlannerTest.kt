/*
 * Checks the restore path for a saved play queue. buildWindow cuts a window of ids around the
 * current track, and planRestore matches that window against the tracks the server still returns.
 * buildStart then turns the plan into a start list, shuffled here by a seeded Random.
 */
package app.renlevo.android.model

import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals

class QueueWindowPlannerTest {
    /**
     * Every queue is saved 42.5 s into its current track, which planRestore turns into a
     * positionMs of 42_500 when that track is still there.
     */
    private fun queue(ids: List<String>, index: Int, lastId: String?, shuffle: ShuffleMode = ShuffleMode.OFF) =
        SavedPlayQueue.create("q", "Album", ids, index, lastId, null, null, null, 42.5, shuffle, RepeatMode.ALL, 1L)

    private fun track(id: String) = Track(id = id, title = "Title $id", artist = "Artist $id")

    @Test
    fun largeQueueRestoresFromTheCurrentTrackAndSkipsWhatTheServerLost() {
        val ids = (0 until 1200).map { "t$it" }
        val saved = queue(ids, 900, "t900")
        val window = QueueWindowPlanner.buildWindow(saved)
        // With 1200 ids and the current index 900, the window begins at t900 and holds 300 ids, so
        // the current track's offset in it is 0.
        assertEquals(Triple("t900", 300, 0), Triple(window.ids.first(), window.ids.size, window.offset))

        val whole = QueueWindowPlanner.planRestore(saved, window, window.ids.map(::track))!!
        assertEquals(Triple(0, 42_500L, 0), Triple(whole.startIndex, whole.positionMs, whole.skipped))

        // The current track is gone from the server: start at the next one, from its beginning.
        val lost = QueueWindowPlanner.planRestore(saved, window, window.ids.drop(1).map(::track))!!
        assertEquals(Triple("t901", 0L, 1), Triple(lost.currentTrack.id, lost.positionMs, lost.skipped))
    }

    @Test
    fun shuffledRestoreStartsWithTheCurrentTrackOnce() {
        val ids = listOf("a", "b", "c", "d", "e")
        val saved = queue(ids, 2, "c", ShuffleMode.SHUFFLE)
        val window = QueueWindowPlanner.buildWindow(saved)
        assertEquals(2, window.offset)
        val plan = QueueWindowPlanner.planRestore(saved, window, ids.map(::track))!!
        // Random(7) fixes the shuffle, and the checks below hold for any order that leads with c.
        val start = QueueWindowPlanner.buildStart(plan, Random(7))
        assertEquals("c", start.tracks.first().id)
        assertEquals(ids.toSet(), start.tracks.map { it.id }.toSet())
        assertEquals(Pair(0, ids), Pair(start.startIndex, start.originalOrder.map { it.id }))
    }
}
