/*
 * Holds an item id with optional rating and star marks, and checks them.
 */
package app.renlevo.android.model.connect

data class ItemMark(
    val itemId: String,
    val rating: Int? = null,
    val starred: Boolean? = null,
) {
    val isValid: Boolean
        get() {
            if (!ConnectQueueItem.isValidId(itemId)) return false
            // Needs at least one mark; a rating must be 0..5.
            if (rating == null && starred == null) return false
            if (rating != null && rating !in 0..5) return false
            return true
        }
}
