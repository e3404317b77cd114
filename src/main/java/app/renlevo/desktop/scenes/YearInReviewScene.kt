/*
 * Builds the year-in-review screen by nesting YearInReviewSheet inside the app theme and
 * DesktopTextScaleReset, and supplies a rounded, pressable text label for the waiting state. The
 * scene keeps no state of its own and only forwards its summary, callbacks and modifier.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.RenleVoDesktopTheme
import app.renlevo.desktop.onPress
import app.renlevo.desktop.system.DesktopTextScaleReset
import java.nio.file.Path

private val compactBreakpoint: Float get() = TODO()

/**
 * Rounded, clickable label shown while the review is being prepared.
 */
@Composable
internal fun yearInReviewWaitButton(
  label: String,
  containerColor: Color,
  contentColor: Color,
  onClick: () -> Unit,
) {
  // Clip comes before background so the fill follows the rounded corners; onPress is applied
  // outside the padding, so the padded area is part of what it wraps.
  Box(
    modifier = Modifier
      .clip(RoundedCornerShape(AppShapes.buttonCornerRadius))
      .background(containerColor)
      .onPress(onClick)
      .padding(horizontal = Dimens.buttonPaddingHorizontal, vertical = 8.dp),
  ) {
    Text(
      text = label,
      color = contentColor,
      style = AppTypography.button,
    )
  }
}

/**
 * Year-in-review scene, always drawn with the dark theme.
 */
@Composable
public fun YearInReviewScene(
  summary: YearInReviewSummary,
  onClick: () -> Unit,
  slideContent: (@Composable (String, Modifier) -> Unit)? = null,
  onSave: ((Path) -> Unit)? = null,
  modifier: Modifier = Modifier,
) {
  RenleVoDesktopTheme(true) {
    DesktopTextScaleReset {
      // The caller's modifier reaches only the sheet, not the theme or text-scale wrappers.
      YearInReviewSheet(summary, onClick, slideContent, onSave, modifier)
    }
  }
}
