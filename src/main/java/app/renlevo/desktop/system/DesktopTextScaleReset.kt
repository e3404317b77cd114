package app.renlevo.desktop.system

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/** Lays [content] out at a text scale of 1, whatever the window's: drawn graphs keep their labels in their places. */
@Composable
fun DesktopTextScaleReset(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalDensity provides Density(LocalDensity.current.density, 1f), content = content)
}
