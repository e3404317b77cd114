/*
 * Serializable snooze record whose activity and remaining days are computed against a
 * caller-supplied current time.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

@Serializable
data class SnoozeEntry(
    val scope: String,
    val value: String,
    val displayName: String,
    val detail: String? = null,
    val snoozedAtMs: Long,
    val untilMs: Long
) {
    val id: String get() = "${scope.lowercase()}:$value"
    val isArtist: Boolean get() = scope == "ARTIST"

    /**
     * The comparison is strict, so an entry whose untilMs equals nowMs counts as expired.
     */
    fun isActive(nowMs: Long) = untilMs > nowMs

    // Remaining time rounded up to whole days; 0 once expired.
    fun daysLeft(nowMs: Long): Int {
        val remaining = untilMs - nowMs
        if (remaining <= 0L) return 0
        // Ceiling division: 1 ms left gives 1 day, and DAY_MS + 1 ms gives 2.
        return ((remaining + DAY_MS - 1L) / DAY_MS).toInt()
    }

    companion object {
        const val DAY_MS: Long = 86400000L
    }
}
