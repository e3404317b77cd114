package app.renlevo.desktop

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Spacing of the desktop design system; only the values the licence and update views use. */
object Dimens {
    val cardPadding: Dp = 24.dp
    val gap: Dp = 12.dp
    val sectionGap: Dp = 16.dp
    val fieldPadding: Dp = 16.dp

    object Spacing {
        val pagePadding: Dp = 24.dp
        val cardPadding: Dp = 24.dp
        val gap: Dp = 12.dp
        val sectionPadding: Dp = 12.dp

        fun primaryButtonPadding(): Dp = 20.dp

        fun buttonPadding(): Dp = 14.dp
    }
}
