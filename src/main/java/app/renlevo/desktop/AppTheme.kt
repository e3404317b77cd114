/*
 * Reads the palette provided through LocalColors, as a property or as two functions, only inside
 * composition.
 */
package app.renlevo.desktop

import androidx.compose.runtime.Composable

/** Another name for the current palette, [DesktopColors.current]. */
object AppTheme {
    val colors: DesktopColors
        @Composable get() = LocalColors.current

    @Composable
    fun colors(): DesktopColors = LocalColors.current

    /**
     * Renamed on the JVM, since getColors would clash with the colors getter.
     */
    @JvmName("readColors")

    @Composable
    fun getColors(): DesktopColors = LocalColors.current
}
