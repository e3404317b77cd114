/*
 * Plans how a saved play queue is restored. buildWindow cuts a slice of at most 500 track ids
 * around the saved position. The caller fetches those tracks, and planRestore matches them against
 * the window with StartResolver. buildStart then makes the starting list: it is unchanged when
 * shuffle is off. When shuffle is on, the current track is moved to the front.
 */
package app.renlevo.android.model

import kotlin.random.Random

object QueueWindowPlanner {

    data class Window(val ids: List<String>, val start: Int, val offset: Int)

    fun buildWindow(queue: SavedPlayQueue): Window {
        val ids = queue.trackIds
        if (ids.isEmpty()) return Window(emptyList(), 0, 0)
        val index = TrackIndexFinder.resolveIndex(queue)
        // Large queues are restored in a window of at most 500 ids starting at the current track
        val start = if (ids.size <= 500) 0 else index
        val end = (start + 500).coerceAtMost(ids.size)
        return Window(ids = ids.subList(start, end).toList(), start = start, offset = index - start)
    }

    fun planRestore(queue: SavedPlayQueue, window: Window, fetched: List<Track>): QueuePlan? {
        // StartResolver maps the saved offset and last track id onto the fetched list; a null
        // result abandons the restore.
        val resolution = StartResolver.resolveStart(
            sourceIds = fetched.map { track -> track.id },
            targetIds = window.ids,
            startIndex = window.offset,
            startId = queue.lastTrackId,
            startPositionMs = queue.positionMs
        ) ?: return null
        return QueuePlan(
            tracks = fetched,
            startIndex = resolution.index,
            positionMs = resolution.positionMs,
            skipped = maxOf(window.ids.size - fetched.size, 0),
            shuffleMode = queue.shuffleMode,
            repeatMode = queue.repeatMode
        )
    }

    fun buildStart(
        plan: QueuePlan,
        random: Random = Random.Default,
        select: (List<Track>, Int) -> List<Track> = { tracks, index ->
            TrackSelectionFactory.selectTracks(
                allTracks = tracks,
                startIndex = index,
                shuffleMode = false,
                similarMode = false,
                random = random
            )
        }
    ): Start {
        // Without shuffle, the fetched order and resolved start index are used as they are.
        if (!plan.shuffleMode.isOn) {
            return Start(
                tracks = plan.tracks,
                startIndex = plan.startIndex,
                positionMs = plan.positionMs,
                shuffleMode = plan.shuffleMode,
                repeatMode = plan.repeatMode,
                originalOrder = plan.tracks
            )
        }
        // With shuffle, the current track leads the reordered list, so playback starts at index 0,
        // and originalOrder keeps the fetched order.
        val ordered = orderTracks(plan, random, select)
        return Start(
            tracks = ordered,
            startIndex = 0,
            positionMs = plan.positionMs,
            shuffleMode = plan.shuffleMode,
            repeatMode = plan.repeatMode,
            originalOrder = plan.tracks
        )
    }

    fun orderTracks(
        plan: QueuePlan,
        random: Random,
        select: (List<Track>, Int) -> List<Track>
    ): List<Track> {
        if (plan.tracks.isEmpty()) return emptyList()
        val selected = select(plan.tracks, plan.startIndex)
        val current = plan.currentTrack
        // Example: selected [B, C, A] with current A gives [A, B, C]; indexOf removes only the
        // first copy of the current track, and a missing one is simply prepended.
        if (selected.firstOrNull() == current) return selected
        val index = selected.indexOf(current)
        return if (index < 0) {
            listOf(current) + selected
        } else {
            listOf(current) + selected.filterIndexed { candidateIndex, _ -> candidateIndex != index }
        }
    }

    data class QueuePlan(
        val tracks: List<Track>,
        val startIndex: Int,
        val positionMs: Long,
        val skipped: Int,
        val shuffleMode: ShuffleMode,
        val repeatMode: RepeatMode
    ) {
        /**
         * Relies on startIndex lying inside tracks; orderTracks reads it only after checking that
         * tracks is not empty.
         */
        val currentTrack: Track get() = tracks[startIndex]
    }

    data class Start(
        val tracks: List<Track>,
        val startIndex: Int,
        val positionMs: Long,
        val shuffleMode: ShuffleMode,
        val repeatMode: RepeatMode,
        val originalOrder: List<Track>
    )
}
