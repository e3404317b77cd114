package app.renlevo.android.api

/**
 * One optimistic heart change that must be undone: [restore] is the saved value
 * to write back, or null when none was known.
 */
data class RatingRevert(val itemId: String, val restore: Int?)
