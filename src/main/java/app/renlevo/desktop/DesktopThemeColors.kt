package app.renlevo.desktop

import androidx.compose.runtime.Composable

/** Reads the current desktop colour tokens. */
object RenleVo {
    val colors: DesktopColors
        /**
         * Must be read inside a composable; gives the nearest provided LocalColors value.
         */
        @Composable get() = LocalColors.current
}

/** The current desktop colour tokens, read from the nearest [LocalColors]; inside a composable only. */
object DesktopThemeColors {
    val current: DesktopColors
        @Composable get() = LocalColors.current

    val colors: DesktopColors
        @Composable get() = LocalColors.current

    @Composable
    @JvmName("readColors")
    fun getColors(): DesktopColors = LocalColors.current
}
