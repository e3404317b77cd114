package app.renlevo.desktop.system

import androidx.compose.ui.unit.Dp

/** A window's frame in dp: its origin and size. */
data class WindowRect(val x: Dp, val y: Dp, val width: Dp, val height: Dp) {
    val right: Dp get() = x + width
    val bottom: Dp get() = y + height
}
