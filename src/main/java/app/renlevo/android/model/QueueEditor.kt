package app.renlevo.android.model

/**
 * Decides the surviving queue after a bulk removal. Removed tracks are also filtered out of the
 * originalQueue, and the removed ids are returned to the caller.
 *
 * Index-based: only items strictly after [currentIndex] are eligible — duplicate track ids everywhere
 * else (including the current item) are kept.
 */
object QueueEditor {
  data class Result(
    val queue: List<Track>,
    val originalQueue: List<Track>,
    /** Distinct ids removed after the current index (empty when nothing was removed). */
    val removed: Set<String>,
  )

  fun removeTracks(
    queue: List<Track>,
    originalQueue: List<Track>,
    currentIndex: Int,
    removedIds: Set<String>,
  ): Result {
    if (removedIds.isEmpty() || queue.isEmpty()) {
      return Result(queue, originalQueue, emptySet())
    }
    val remainingQueue = mutableListOf<Track>().apply {
      // Keeps up to and including the current item; the clamp keeps at least one item, and an
      // index past the end keeps all.
      addAll(queue.take(currentIndex.coerceIn(0, queue.size - 1) + 1))
    }
    val removedFromOriginal = mutableSetOf<String>()
    /**
     * Same clamp as above, so this tail is exactly the rest of the queue.
     */
    for (track in queue.drop(currentIndex.coerceIn(0, queue.size - 1) + 1)) {
      if (removedIds.contains(track.id)) {
        // Only ids found after the current item are reported; requested ids absent there are not.
        removedFromOriginal.add(track.id)
      } else {
        remainingQueue.add(track)
      }
    }
    /**
     * Filters by id, so every copy in originalQueue goes, even one matching the kept current item.
     */
    val survivingOriginal = if (originalQueue.isEmpty()) originalQueue else originalQueue.filter { it.id !in removedFromOriginal }
    return Result(remainingQueue, survivingOriginal, removedFromOriginal)
  }
}
