/*
 * Holds an immutable playback queue in which every operation returns a new copy and never changes
 * the receiver. tracks is the play order and index points into it, with -1 when the queue is
 * empty. naturalOrder keeps the unshuffled order so that turning shuffle off can restore it, and
 * edits update it alongside tracks. Advance pairs the resulting queue with whether playback should
 * continue. Bulk removal and mixing are handed to QueueEditor and PlaylistMix.
 */
package app.renlevo.desktop.player

import app.renlevo.android.model.PlaylistMix
import app.renlevo.android.model.QueueEditor
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackListSplitter
import app.renlevo.android.model.TrackSelectionFactory
import app.renlevo.android.model.TrackSelector

/** Desktop playback queue with shuffle and repeat state. */
data class PlaybackQueue(
    val tracks: List<Track> = emptyList(),
    val index: Int = -1,
    val shuffleEnabled: Boolean = false,
    val repeatMode: RepeatMode = RepeatMode.OFF,
    val naturalOrder: List<Track> = emptyList(),
) {
    /**
     * Returned by the advance methods; playing false means playback should stop with the queue
     * left as it was.
     */
    data class Advance(
        val queue: PlaybackQueue,
        val playing: Boolean,
    )

    val isEmpty: Boolean get() = tracks.isEmpty()
    val size: Int get() = tracks.size
    val currentTrack: Track? get() = tracks.getOrNull(index)

    /** Tracks strictly after the current position. */
    val remainingCount: Int
        get() = if (isEmpty) 0 else (size - 1 - index).coerceAtLeast(0)

    /**
     * Steps through the cycle OFF to ALL to ONE and back to OFF.
     */
    fun cycleRepeatMode(): PlaybackQueue = copy(
        repeatMode = when (repeatMode) {
            RepeatMode.OFF -> RepeatMode.ALL
            RepeatMode.ALL -> RepeatMode.ONE
            RepeatMode.ONE -> RepeatMode.OFF
        },
    )

    /**
     * Called when a track ends. ONE replays the same index, and ALL wraps from the last track to
     * index 0. For example, size 3, index 2 and OFF return the unchanged queue with playing false.
     */
    fun advanceAuto(): Advance {
        if (isEmpty) return Advance(this, false)
        if (repeatMode == RepeatMode.ONE) {
            return Advance(this, true)
        }
        if (index + 1 < size) {
            return Advance(copy(index = index + 1), true)
        }
        if (repeatMode == RepeatMode.ALL) {
            return Advance(copy(index = 0), true)
        }
        return Advance(this, false)
    }

    /**
     * A user skip does not replay the track under ONE, so ONE and ALL both wrap to 0 at the end of
     * the queue.
     */
    fun advanceManual(): Advance {
        if (isEmpty) return Advance(this, false)
        if (index + 1 < size) {
            return Advance(copy(index = index + 1), true)
        }
        if (repeatMode != RepeatMode.OFF) {
            return Advance(copy(index = 0), true)
        }
        return Advance(this, false)
    }

    /**
     * Only ALL wraps from the first track to the last; at index 0 with OFF or ONE the queue comes
     * back unchanged.
     */
    fun previous(): PlaybackQueue {
        if (isEmpty) return this
        if (index > 0) return copy(index = index - 1)
        if (repeatMode == RepeatMode.ALL) return copy(index = size - 1)
        return this
    }

    fun enqueueNext(list: List<Track>): PlaybackQueue {
        if (list.isEmpty()) return this
        if (isEmpty) return withTracks(list)
        // Inserts directly after the current track, so size 4 with index 1 inserts at 2. The clamp
        // turns index -1 into position 0.
        val insertion = (index + 1).coerceIn(0, size)
        val merged = tracks.toMutableList().apply { addAll(insertion, list) }
        // The new tracks join the end of the natural order wherever they land in the play order.
        // An empty naturalOrder falls back to the current tracks first.
        return copy(
            tracks = merged,
            naturalOrder = naturalOrder.ifEmpty { tracks } + list,
        )
    }

    fun enqueueLast(list: List<Track>): PlaybackQueue {
        if (list.isEmpty()) return this
        if (isEmpty) return withTracks(list)
        val merged = tracks + list
        return copy(
            tracks = merged,
            naturalOrder = naturalOrder.ifEmpty { tracks } + list,
        )
    }

    /** Move one track; keeps [index] pointed at the same [Track] when possible. */
    fun moveTrack(fromIndex: Int, toIndex: Int): PlaybackQueue {
        // An out-of-range position or a move onto itself leaves the queue unchanged.
        if (fromIndex !in tracks.indices || toIndex !in tracks.indices || fromIndex == toIndex) {
            return this
        }
        val mutable = tracks.toMutableList()
        val moved = mutable.removeAt(fromIndex)
        mutable.add(toIndex, moved)
        // Follows the current track across the shift. With [A,B,C,D], index 2 and a move from 0 to
        // 3, the list becomes [B,C,D,A] and C moves to index 1, which is index - 1.
        val newIndex = when {
            fromIndex == index -> toIndex
            fromIndex < index && toIndex >= index -> index - 1
            fromIndex > index && toIndex <= index -> index + 1
            else -> index
        }
        return copy(tracks = mutable, index = newIndex)
    }

    /** Remove one track by position; adjusts [index] so playback stays on the same song when possible. */
    fun removeAt(position: Int): PlaybackQueue {
        if (position !in tracks.indices) return this
        val removed = tracks[position]
        val mutable = tracks.toMutableList()
        mutable.removeAt(position)
        // Removing the only track resets the queue to the empty state with index -1.
        if (mutable.isEmpty()) {
            return copy(tracks = emptyList(), index = -1, naturalOrder = emptyList())
        }
        // A removal before the current track shifts index back by one. Otherwise index stays put
        // and is clamped, so removing the current track selects the track that followed it, or the
        // new last track.
        val newIndex = when {
            position < index -> index - 1
            else -> index.coerceIn(mutable.indices)
        }
        // The natural order is matched by id rather than position, because its positions differ
        // from tracks when shuffled.
        val newNatural = withoutTrack(naturalOrder, removed)
        return copy(tracks = mutable, index = newIndex, naturalOrder = newNatural)
    }

    /** Drop every track after the current position. */
    fun keepUpToCurrent(): PlaybackQueue {
        if (isEmpty) return this
        // The trimmed list also becomes the natural order, and index lands on its last entry,
        // which is the current track.
        val end = index + 1
        val trimmed = tracks.take(end)
        return copy(tracks = trimmed, index = trimmed.lastIndex, naturalOrder = trimmed)
    }

    /** Remove tracks by id; returns the new queue and the ids that were removed. */
    fun removeTracksById(trackIds: Set<String>): Pair<PlaybackQueue, Set<String>> {
        // A queue with no current position removes nothing.
        if (isEmpty || index < 0) return this to emptySet()
        val result = QueueEditor.removeTracks(
            queue = tracks,
            originalQueue = naturalOrder,
            currentIndex = index,
            removedIds = trackIds,
        )
        if (result.removed.isEmpty()) return this to emptySet()
        // index is copied unchanged, and only the ids QueueEditor reports as removed are returned.
        return copy(tracks = result.queue, naturalOrder = result.originalQueue) to result.removed
    }

    /** Apply a mix plan to the queue and its natural order. */
    fun applyMix(plan: List<Int>): PlaybackQueue {
        // PlaylistMix filters both the play order and the natural order with the plan.
        val stripped = PlaylistMix.stripRemovedTracks(tracks, naturalOrder, plan)
        return copy(tracks = stripped.queue, naturalOrder = stripped.originalQueue)
    }

    // Removes only the first entry with the same id as [track].
    private fun withoutTrack(list: List<Track>, track: Track): List<Track> {
        // Matches by id, so only the first of any duplicate entries is dropped.
        val pos = list.indexOfFirst { it.id == track.id }
        return if (pos < 0) list else list.toMutableList().apply { removeAt(pos) }
    }

    /** Start a fresh queue at [startIndex]. */
    fun withTracks(list: List<Track>, startIndex: Int = 0): PlaybackQueue {
        // An empty list clears the queue but keeps the repeat mode.
        if (list.isEmpty()) return PlaybackQueue(repeatMode = repeatMode)
        // The start is clamped into range, so 7 on a 3-track list becomes 2. Shuffle is switched
        // off and the list becomes the natural order.
        return copy(
            tracks = list,
            index = startIndex.coerceIn(0, list.lastIndex),
            shuffleEnabled = false,
            naturalOrder = list,
        )
    }

    /**
     * The given list is saved as the natural order. The result always has index 0 and
     * shuffleEnabled true, whichever branch builds the order.
     */
    fun replaceQueue(
        list: List<Track>,
        shuffle: Boolean = true,
        startIndex: Int = 0,
        isBass: Boolean = false,
        applyShuffleToQueue: (List<Track>) -> List<Track> = { it.shuffled() },
    ): PlaybackQueue {
        if (list.isEmpty()) return PlaybackQueue(repeatMode = repeatMode)
        // Clamps the start so list[safeStart] below cannot go out of range.
        val safeStart = startIndex.coerceIn(0, list.lastIndex)
        val ordered = when {
            isBass -> TrackSelectionFactory.selectTracks(
                list,
                safeStart,
                shuffle,
                true,
            )
            shuffle -> TrackSelector.arrangeQueue(
                list,
                safeStart,
                true,
            )
            else -> {
                // The start track leads, and applyShuffleToQueue reorders everything else.
                val rest = list.filterIndexed { i, _ -> i != safeStart }
                listOf(list[safeStart]) + applyShuffleToQueue(rest)
            }
        }
        return copy(
            tracks = ordered,
            index = 0,
            shuffleEnabled = true,
            naturalOrder = list,
        )
    }

    fun withShuffle(
        enabled: Boolean,
        avoidArtistRepeats: Boolean = true,
        isBass: Boolean = false,
        applyShuffleToQueue: (List<Track>) -> List<Track> = { it.shuffled() },
    ): PlaybackQueue {
        // If the flag already matches or there are no tracks, only the flag is copied.
        if (enabled == shuffleEnabled || isEmpty) return copy(shuffleEnabled = enabled)
        // With index -1 there is no current track to anchor the reorder.
        val current = currentTrack ?: return copy(shuffleEnabled = enabled)
        return if (enabled) {
            // Finds the current track by id and falls back to 0 if it is missing.
            val startIdx = tracks.indexOfFirst { it.id == current.id }.coerceAtLeast(0)
            val next = TrackListSplitter.applyFromIndex(tracks, startIdx) { trs, start ->
                when {
                    isBass -> TrackSelectionFactory.selectTracks(trs, start, avoidArtistRepeats, true)
                    avoidArtistRepeats -> TrackSelector.arrangeQueue(trs, start, true)
                    else -> trs.take(1) + applyShuffleToQueue(trs.drop(1))
                }
            }
            // The pre-shuffle order is kept as naturalOrder so that disabling shuffle can restore
            // it.
            copy(tracks = next, index = startIdx, shuffleEnabled = true, naturalOrder = tracks)
        } else {
            // Restores the natural order and puts index back on the current track by id. If that
            // id is absent, the old index is clamped into range instead.
            val natural = naturalOrder.ifEmpty { tracks }
            val restored = natural
            val pos = restored.indexOfFirst { it.id == current.id }
            copy(
                tracks = restored,
                index = pos.takeIf { it >= 0 } ?: index.coerceIn(restored.indices),
                shuffleEnabled = false,
                naturalOrder = restored,
            )
        }
    }

    /**
     * Positions outside the track list are ignored.
     */
    fun jumpTo(position: Int): PlaybackQueue =
        if (position in tracks.indices) copy(index = position) else this
}
