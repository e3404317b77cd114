/*
 * Formats an integer with the default locale's digit grouping, e.g. 1234567 as "1,234,567" in
 * English.
 */
package app.renlevo.desktop.scenes

internal object NumberFormatter {
    fun format(value: Int): String = String.format("%,d", value)
}
