/*
 * Renders whole seconds as plain text, so 90 becomes "90s" with no minute split.
 */
package app.renlevo.android.model

object DurationFormatter {
    fun formatSeconds(seconds: Int): String = "${seconds}s"
}
