package app.renlevo.desktop.system

import androidx.compose.ui.unit.Dp

/** A screen's usable area in dp, with its origin: what [usableScreenArea] reads. */
data class ScreenArea(val x: Dp, val y: Dp, val width: Dp, val height: Dp)
