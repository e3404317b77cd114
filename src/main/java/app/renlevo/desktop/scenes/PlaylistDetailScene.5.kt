package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress
import app.renlevo.desktop.withContentDescription

object PlaylistDetailScene {
    @Composable
    private fun plainField(
        value: String,
        onValueChange: (String) -> Unit,
        placeholder: String,
        style: TextStyle,
        color: Color,
        maxLines: Int = 1,
    ) {
        val colors = DesktopThemeColors.getColors()
        // TopStart keeps the placeholder on the field's first line when maxLines is above 1.
        Box(contentAlignment = Alignment.TopStart) {
            // The placeholder is drawn beneath the field only while it is empty.
            if (value.isEmpty()) {
                Text(
                    text = placeholder,
                    color = colors.textTertiary,
                    maxLines = maxLines,
                    style = style,
                )
            }
            // The placeholder doubles as the content description, so the field keeps its label
            // after text is entered. singleLine is set only when maxLines is 1.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.withContentDescription(placeholder).fillMaxWidth(),
                textStyle = style.copy(color = color),
                singleLine = maxLines == 1,
                maxLines = maxLines,
                cursorBrush = SolidColor(colors.accentSolid),
            )
        }
    }

    @Composable
    private fun actionButton(
        vector: ImageVector,
        label: String,
        selected: Boolean,
        enabled: Boolean,
        onClick: () -> Unit,
    ) {
        val colors = DesktopThemeColors.getColors()
        val contentColor = if (selected) colors.onAccent else colors.textPrimary
        // A disabled button never gets the accent background, even when selected.
        val background = when {
            !enabled -> colors.focused
            selected -> colors.accentSolid
            else -> colors.focused
        }
        // Icon and label share this color, so a disabled selected button shows tertiary content on
        // the focused background rather than onAccent.
        val iconColor = if (enabled) contentColor else colors.textTertiary
        // The press handler is attached only when enabled, so a disabled button ignores clicks.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(AppShapes.cornerRadius()))
                .background(background)
                .then(if (enabled) Modifier.onPress(onClick) else Modifier)
                .padding(horizontal = Dimens.horizontalPadding(), vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing()),
        ) {
            // The icon has no content description because the label beside it names the action.
            Icon(vector, null, modifier = Modifier.size(16.dp), tint = iconColor)
            Text(label, color = iconColor, style = AppTypography.labelStyle())
        }
    }
}
