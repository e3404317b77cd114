package app.renlevo.android.model

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Formats [startDate] like "20 Apr", adding the year ("29 Dec 2025") when it differs
 * from [endDate]'s year. A [startDate] after [endDate] is passed through [formatOut].
 */
object DateRangeFormatter {

    fun formatDateRange(
        startDate: LocalDate,
        endDate: LocalDate,
        locale: Locale = Locale.getDefault(),
        formatOut: (String) -> String = ::prefixOut,
    ): String {
        // Only startDate is printed. endDate decides just the year and the "Out" prefix.
        val pattern = if (startDate.year == endDate.year) "d MMM" else "d MMM yyyy"
        // The month abbreviation follows the locale.
        val formatter = DateTimeFormatter.ofPattern(pattern, locale)
        val formatted = startDate.format(formatter)
        // Equal dates are not after each other, so they are not passed to formatOut.
        return if (startDate.isAfter(endDate)) formatOut(formatted) else formatted
    }

    private fun prefixOut(range: String): String = "Out $range"
}
