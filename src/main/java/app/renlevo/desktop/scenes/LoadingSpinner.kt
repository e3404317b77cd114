/*
 * Fills the available width with a padded box and centres a circular progress indicator, drawn in
 * the theme's accent colour, inside it.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens

/** The state a list shows while its first load runs: a spinner, turning when [animated]. */
@Composable
fun LoadingSpinner(modifier: Modifier = Modifier, animated: Boolean = true) {
    val colors = DesktopThemeColors.colors
    Box(modifier.fillMaxWidth().padding(Dimens.large), contentAlignment = Alignment.Center) {
        // When animated is false, the progress lambda always returns 0.25, so a still quarter arc
        // is drawn instead of the endless spin.
        if (animated) CircularProgressIndicator(color = colors.accentSolid)
        else CircularProgressIndicator(progress = { 0.25f }, color = colors.accentSolid)
    }
}
