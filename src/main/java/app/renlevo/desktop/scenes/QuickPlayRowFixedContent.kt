/*
 * Supplies one prebuilt composable that draws the "Quick Play" label. It uses body typography, the
 * current theme's text color and medium horizontal padding. The lambda is created once with the
 * object, and every access returns it.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors

internal object QuickPlayRowFixedContent {
    val quickPlayTextLambda: @Composable () -> Unit = { quickPlay() }

    @Composable
    private fun quickPlay() {
        // The color is read from DesktopThemeColors.current at composition time, so the label
        // follows the active theme.
        Text(
            text = "Quick Play",
            style = AppTypography.body,
            color = DesktopThemeColors.current.text,
            modifier = Modifier.padding(horizontal = Dimens.medium),
        )
    }
}
