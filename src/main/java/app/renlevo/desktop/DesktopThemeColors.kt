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

/** The palette type under the name most scenes use; `DesktopThemeColors.colors` reads the current one. */
typealias DesktopThemeColors = DesktopColors
