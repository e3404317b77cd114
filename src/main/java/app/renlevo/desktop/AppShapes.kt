package app.renlevo.desktop

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Corner radii of the desktop design system; only the values the licence and update views use. */
object AppShapes {
    val fieldRadius: Dp = 8.dp
    val cardRadius: Dp = 12.dp

    object Shapes {
        fun primaryButtonCorner(): Dp = 8.dp

        fun buttonCorner(): Dp = 6.dp
    }
}
