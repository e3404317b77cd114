/*
 * Draws a single-line text input in a rounded, bordered box, with a placeholder shown only while
 * the value is empty, and offers a case-insensitive substring check for filtering. The field keeps
 * no text of its own, so the caller must pass each change from onValueChange back in as value.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.withContentDescription

private val defaultWidth: Dp = 220.dp

/**
 * The width parameter only acts through the default modifier, so a caller passing its own modifier
 * must set a width there.
 */
@Composable
fun FilterField(
  value: String,
  onValueChange: (String) -> Unit,
  placeholder: String,
  width: Dp = defaultWidth,
  modifier: Modifier = Modifier.width(width),
) {
  val colors = DesktopThemeColors.getColors()
  val radius = AppShapes.shapes.cornerRadius()

  val shape = RoundedCornerShape(radius)

  // Clipping comes before the background so the fill follows the rounded corners, and padding
  // comes last so the text sits inside the border.
  val container = modifier
    .clip(shape)
    .background(colors.inputBackground)
    .border(1.dp, colors.focused, shape)
    .padding(horizontal = Dimens.spacing.horizontal(), vertical = 6.dp)

  Box(modifier = container, contentAlignment = Alignment.TopStart) {
    // The placeholder sits under the text field in the same box and disappears with the first
    // character.
    if (value.isEmpty()) {
      Text(
        text = placeholder,
        color = colors.textTertiary,
        style = AppTypography.typography.field(),
      )
    }

    BasicTextField(
      value = value,
      onValueChange = onValueChange,
      modifier = Modifier
        .withContentDescription(placeholder)
        .fillMaxWidth(),
      textStyle = TextStyle(color = colors.textPrimary, fontSize = AppTypography.typography.field().fontSize),
      singleLine = true,
      cursorBrush = SolidColor(colors.accentSolid),
    )
  }
}

fun containsAnyIgnoreCase(query: String, vararg haystacks: String?): Boolean {
  val needle = query.trim()
  // A blank or whitespace-only query matches everything, even with no haystacks.
  if (needle.isEmpty()) return true
  // Null haystacks are skipped, so the query " Foo " matches "myfoobar", while all-null input
  // gives false.
  return haystacks.any { it != null && it.contains(needle, ignoreCase = true) }
}
