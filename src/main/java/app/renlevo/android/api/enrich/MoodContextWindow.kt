/*
 * Tests whether a weekday and hour fall inside an hour range, with the start inclusive and the end
 * exclusive. An empty weekday set matches every day.
 */
package app.renlevo.android.api.enrich

data class MoodContextWindow(
    val weekdays: Set<Int>,
    val startHour: Int,
    val endHour: Int,
) {
    fun isActiveAt(weekday: Int, hour: Int): Boolean {
        val matchesWeekday = weekdays.isEmpty() || weekday in weekdays
        if (!matchesWeekday) return false
        // Equal start and end hours take the else branch and match every hour.
        return if (endHour > startHour) {
            hour in startHour until endHour
        } else {
            // Window wraps past midnight.
            hour >= startHour || hour < endHour
        }
    }
}
