package app.renlevo.android.model

/**
 * Re-resolves where a track sits once the list an index was taken from may have changed.
 *
 * The track's id is the fixed point; the index may describe a list that no longer exists.
 * So: the reported index if the track is still there, else its next occurrence from that
 * index on, else its first occurrence anywhere, else nowhere. Without an id, the index is
 * returned when it is in range.
 */
object TrackIndexResolver {
  /** @param list the media ids in the live timeline.
   *  @param index the index last reported — valid for the list it was taken from.
   *  @param target the id of the track being moved, or `null` when there is nothing to track by. */
  fun findIndex(list: List<String>, index: Int, target: String?): Int? {
    if (target == null) return index.takeIf { it in list.indices }
    if (list.getOrNull(index) == target) return index

    // A negative index searches from the start, and subList never sees a negative bound.
    val from = index.coerceAtLeast(0)
    if (from < list.size) {
      val ahead = list.subList(from, list.size).indexOf(target)
      // For example, list [a, b, a] with index 1 and target a gives 2, not 0.
      if (ahead >= 0) return from + ahead
    }
    // Covers positions before the index and an index past the end.
    val anywhere = list.indexOf(target)
    return anywhere.takeIf { it >= 0 }
  }
}
