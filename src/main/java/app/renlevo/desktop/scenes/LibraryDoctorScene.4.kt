package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress

// Helpers of the library doctor screen.
object LibraryDoctorScene {

  // Row that shows how many items were ignored and not listed, with an "Options" link.
  // Nothing is shown when the count is zero or less.
  @Composable
  private fun IgnoredNote(count: Int, action: () -> Unit) {
    // Returning before Row is called leaves no empty row or spacing behind in the parent layout.
    if (count <= 0) return
    val c = DesktopThemeColors.colors
    Row(
      horizontalArrangement = Arrangement.spacedBy(Dimens.spacingMedium),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        "Ignored and not listed: $count",
        style = AppTypography.bodyMedium,
        color = c.textSecondary,
      )
      // Only this text reacts to presses; the accent colour marks it as the link, while the count
      // text stays inert.
      Text(
        "Options",
        modifier = Modifier.onPress(action),
        style = AppTypography.bodyMedium,
        color = c.accentSolid,
      )
    }
  }
}
