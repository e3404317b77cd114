package app.renlevo.desktop.system

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.TempoCalculator

/** Desktop text zoom as a percent (100 = base), published by the root. */
val LocalDesktopTextPercent = staticCompositionLocalOf { 100 }

val LocalTextScaleMark = staticCompositionLocalOf<TextScaleMark?> { null }

/** Applies the desktop text zoom percent to the font scale seen by [content]. */
@Composable
fun DesktopTextScaleRoot(seed: Int, content: @Composable () -> Unit) {
    val percent = TempoCalculator.nearestBitrate(seed)
    val density = androidx.compose.ui.platform.LocalDensity.current
    val mark = LocalTextScaleMark.current
    // Nothing to do at 100 % or when an enclosing root already applied this scale; the content
    // stays in the one place either way, so what it remembers outlives a change of the zoom.
    val unchanged = percent == 100 || (mark != null && density.fontScale == mark.scaledFontScale)
    // Multiplies the existing font scale rather than replacing it, so any system font scale is
    // kept.
    val scaledFontScale = density.fontScale * TempoCalculator.ratioOf(percent).toFloat()
    val scaledDensity = remember(density.density, scaledFontScale) {
        Density(density.density, scaledFontScale)
    }
    CompositionLocalProvider(
        LocalDensity provides if (unchanged) density else scaledDensity,
        LocalTextScaleMark provides if (unchanged) mark else TextScaleMark(density.fontScale, scaledFontScale),
        LocalDesktopTextPercent provides if (unchanged) LocalDesktopTextPercent.current else percent,
        content = content
    )
}

/** Restores the unscaled font scale for [content] when an enclosing root applied one. */
@Composable
fun DesktopTextScaleReset(content: @Composable () -> Unit) {
    val density = androidx.compose.ui.platform.LocalDensity.current
    val mark = LocalTextScaleMark.current
    // Only restores when the font scale is still exactly the one the mark produced; if code in
    // between changed it, that value is left alone.
    if (mark == null || density.fontScale != mark.scaledFontScale) {
        content()
        return
    }
    val baseDensity = remember(density.density, mark.baseFontScale) {
        Density(density.density, mark.baseFontScale)
    }
    CompositionLocalProvider(
        LocalDensity provides baseDensity,
        LocalTextScaleMark provides null,
        LocalDesktopTextPercent provides 100,
        content = content
    )
}

/** Scales a Dp by the current desktop text percent. */
@Composable
@ReadOnlyComposable
fun Dp.withTextScale(): Dp {
    return TempoCalculator.scaleByBitrate(value.toDouble(), LocalDesktopTextPercent.current).toFloat().dp
}
