package app.renlevo.desktop.scenes

import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import app.renlevo.desktop.AppTheme

/** The theme's slider: accent thumb and track over the muted rest. */
@Composable
fun sliderColors(): SliderColors {
    val colors = AppTheme.colors
    return SliderDefaults.colors(thumbColor = colors.accentSolid, activeTrackColor = colors.accentSolid, inactiveTrackColor = colors.focused)
}
