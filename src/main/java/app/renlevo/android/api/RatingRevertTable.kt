package app.renlevo.android.api

/**
 * Remembers the optimistic heart writes that still need undoing if they later
 * leave the pending-rating queue. The original restore value is captured once
 * per item.
 */
class RatingRevertTable {
    private val lock = Any()
    private val revertValues = HashMap<String, Int?>()

    /** Capture the restore value once per item. */
    fun rememberRevert(itemId: String, restore: Int?) {
        synchronized(lock) {
            // containsKey, not get, so a saved null restore still counts as captured and the first
            // value wins.
            if (!revertValues.containsKey(itemId)) {
                revertValues[itemId] = restore
            }
        }
    }

    /**
     * Returns a revert for every dropped id the caller no longer keeps, with its
     * saved restore value. Saved values of sent ids that are no longer kept are
     * discarded; kept ids keep their saved value.
     */
    fun collectReverts(outcome: RatingFlushOutcome, isKept: (String) -> Boolean): List<RatingRevert> =
        synchronized(lock) {
            val reverts = ArrayList<RatingRevert>()
            val seen = HashSet<String>()
            for (itemId in outcome.dropped) {
                // Each dropped id yields at most one revert.
                if (!seen.add(itemId)) continue
                // An id never remembered reverts with a null restore.
                if (!isKept(itemId)) reverts.add(RatingRevert(itemId, revertValues.remove(itemId)))
            }
            for (itemId in outcome.sent) {
                if (!isKept(itemId)) revertValues.remove(itemId)
            }
            reverts
        }
}
