package app.renlevo.android.model

import java.time.LocalDate

/**
 * A yearly recurring window of calendar days from (fromMonth, fromDay) through
 * (toMonth, toDay), inclusive. A start after the end wraps around the new year.
 */
class YearlyWindow private constructor(
    val fromMonth: Int,
    val fromDay: Int,
    val toMonth: Int,
    val toDay: Int,
) {

    /** Whether a (month, day) lies in the window, including wrap-around windows. */
    fun contains(month: Int, day: Int): Boolean {
        // Encodes a day as month*100+day, so March 5 becomes 305, and plain integer order follows
        // calendar order.
        val value = month * 100 + day
        val start = fromMonth * 100 + fromDay
        val end = toMonth * 100 + toDay
        // When start equals end, the window covers exactly one day.
        if (start <= end) return start <= value && value <= end
        // Wrapping case, for example 1201..115: December 10 (1210) matches, and so does January 3
        // (103).
        return value >= start || value <= end
    }

    /** Whether a concrete date lies in the window. */
    fun contains(date: LocalDate): Boolean =
        contains(date.monthValue, date.dayOfMonth)

    /**
     * A copy with the start moved to (month, day) (end unchanged). Month
     * and day are brought into the calendar range first ([create]).
     */
    fun withStart(month: Int, day: Int): YearlyWindow =
        create(month, day, toMonth, toDay)

    /** A copy with the end moved to (month, day) (start unchanged). */
    fun withEnd(month: Int, day: Int): YearlyWindow =
        create(fromMonth, fromDay, month, day)

    override fun equals(other: Any?): Boolean =
        other is YearlyWindow && other.fromMonth == fromMonth && other.fromDay == fromDay &&
            other.toMonth == toMonth && other.toDay == toDay

    /**
     * Uses the same four fields as equals, so equal windows always hash alike.
     */
    override fun hashCode(): Int = ((fromMonth * 32 + fromDay) * 13 + toMonth) * 32 + toDay

    override fun toString(): String = "YearlyWindow($fromMonth/$fromDay..$toMonth/$toDay)"

    companion object {
        /** Default window: December 1 through December 31. */
        val FULL_YEAR: YearlyWindow = create(12, 1, 12, 31)

        /** Clamps the months to 1..12 and the days to the length of their month. */
        fun create(fromMonth: Int, fromDay: Int, toMonth: Int, toDay: Int): YearlyWindow {
            val fromMon = fromMonth.clampMonth()
            val toMon = toMonth.clampMonth()
            return YearlyWindow(
                fromMon,
                fromDay.coerceIn(1, daysInMonth(fromMon)),
                toMon,
                toDay.coerceIn(1, daysInMonth(toMon)),
            )
        }

        /** Days per month of the (clamped) month, independent of any year. */
        fun daysInMonth(month: Int): Int = when (month.clampMonth()) {
            // This allows windows to start or end on February 29. That date is only ever met in
            // leap years.
            2 -> 29   // February 29 always counts as a valid day
            4,
            6,
            9,
            11 -> 30

            else -> 31
        }

        private fun Int.clampMonth(): Int = coerceIn(1, 12)
    }
}
