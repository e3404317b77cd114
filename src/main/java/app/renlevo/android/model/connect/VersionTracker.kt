package app.renlevo.android.model.connect

/**
 * Tracks queue versions so that a version number increments only when
 * the item list or current position actually changes.
 */
class VersionTracker {
    private var version = 0
    private var items: List<String>? = null
    private var lastSlot = -1

    /**
     * Update with current item ids and slot. Returns the new version.
     * Increments version only when the item list or slot changes.
     */
    @Synchronized
    fun update(itemIds: List<String>, slot: Int): Int {
        // Lists compare by content, so an equal new list doesn't bump the version; the first call
        // always bumps to 1 because items starts null.
        if (itemIds != items || slot != lastSlot) {
            version++
            items = itemIds
            lastSlot = slot
        }
        return version
    }
}
