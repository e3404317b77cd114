package app.renlevo.android.model

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Formats days of the year without a year, in a pattern chosen by the locale's language. */
object MonthDayFormatter {
    /** Formats both ends of the window with [monthDayPattern] into [template]. */
    fun formatRange(
        window: YearlyWindow,
        template: String = "In shuffle only from %1\$s to %2\$s",
        locale: Locale = Locale.getDefault(),
        monthDayPattern: String = monthDayPattern(locale),
    ): String {
        val from = formatDate(window.fromMonth, window.fromDay, locale, monthDayPattern)
        val to = formatDate(window.toMonth, window.toDay, locale, monthDayPattern)
        // Passing the locale also formats any numbers in the template the locale's way.
        return String.format(locale, template, from, to)
    }

    /** Single date of year, always without year; an unusable pattern falls back to the locale's default. */
    fun formatDate(month: Int, day: Int, locale: Locale, monthDayPattern: String): String {
        // 2000 is a leap year, so February 29 can be formatted. Out-of-range months and days are
        // clamped first.
        val sample = LocalDate.of(2000, month.coerceIn(1, 12), day.coerceIn(1, YearlyWindow.daysInMonth(month)))
        return runCatching {
            DateTimeFormatter.ofPattern(monthDayPattern, locale).format(sample)
        }.getOrElse {
            // An invalid custom pattern makes ofPattern throw, so the language's built-in pattern
            // is used instead.
            DateTimeFormatter.ofPattern(monthDayPattern(locale), locale).format(sample)
        }
    }

    /** Month-day pattern for the locale's language. */
    fun monthDayPattern(locale: Locale): String = when (locale.language) {
        "en" -> "MMMM d"
        "de" -> "d. MMMM"
        "ja", "zh" -> "M\u6708d\u65e5"
        else -> "d MMMM"
    }
}
