package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.LocalDesktopColors
import app.renlevo.desktop.onPress

// Small row and icon helpers of the queue panel and the public entry points
// that forward to the shared action pill and end-of-queue note.
// Members used here, declared elsewhere in this file:
//   @Composable fun endOfQueueNote()
//   @Composable fun actionPill(icon: ImageVector, label: String, onClick: () -> Unit, compact: Boolean, highlighted: Boolean, tag: String, modifier: Modifier, enabled: Boolean, visible: Boolean)

private val rowPadding = Dimens.spacing.horizontalPadding

/** "Show more" row. */
@Composable
internal fun ShowMoreRow(onClick: () -> Unit) {
    val palette = LocalDesktopColors.current
    // onPress comes before padding, so the padded margin is part of the pressable area.
    Row(
        modifier = Modifier.fillMaxWidth().onPress(onClick).padding(horizontal = rowPadding, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Show more",
            color = palette.accent,
            style = AppTypography.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
        )
        // The arrow is decorative, since the "Show more" text already labels the row.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = palette.accent,
        )
    }
}

@Composable
private fun RowIcon(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    tint: Color? = null,
) {
    val palette = LocalDesktopColors.current
    // The 24dp box around a 16dp glyph leaves 4dp of press area on each side of the icon.
    Box(
        modifier = Modifier.size(24.dp).clip(RoundedCornerShape(AppShapes.shapes.small)).onPress(onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A null tint falls back to the palette's secondary text color.
        Icon(
            icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(16.dp),
            tint = tint ?: palette.textSecondary,
        )
    }
}

@Composable
fun UpNextActionPill(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    compact: Boolean,
    highlighted: Boolean,
    tag: String,
    modifier: Modifier,
    enabled: Boolean,
    visible: Boolean,
) {
    // Arguments pass by position, so their order must match actionPill's parameters; the four
    // Booleans share a type, and a reordering there would swap them without a compile error.
    actionPill(icon, label, onClick, compact, highlighted, tag, modifier, enabled, visible)
}

@Composable
fun UpNextEndOfQueueNote() {
    endOfQueueNote()
}
