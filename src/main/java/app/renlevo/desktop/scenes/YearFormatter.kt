/*
 * Formats a count of years as wide English text through ICU, and falls back to
 * ReleaseDates.formatYears when that fails.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.ReleaseDates
import com.ibm.icu.text.MeasureFormat
import com.ibm.icu.util.Measure
import com.ibm.icu.util.MeasureUnit
import java.util.Locale

object YearFormatter {
    fun formatYears(i: Int): String = try {
        val formatter = MeasureFormat.getInstance(Locale.ENGLISH, MeasureFormat.FormatWidth.WIDE)
        formatter.format(Measure(i, MeasureUnit.YEAR))
    } catch (e: Throwable) {
        ReleaseDates.formatYears(i)
    }
}
