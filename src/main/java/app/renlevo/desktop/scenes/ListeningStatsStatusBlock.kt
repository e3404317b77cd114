/*
 * Renders a centered status notice: an optional icon, a title, an optional detail line and an
 * optional pressable action button, all colored from the current desktop theme. Each optional part
 * is drawn only when its argument is non-null, so a caller can pass just a title for a plain
 * message. Vertical padding and item gaps come from the shared spacing tokens, so the block lines
 * up with the surrounding sections.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress

private val cardSpacing = Dimens.Spacing.cardGap()

private val cardInset = Dimens.Spacing.inset()

private fun dispatchFilter(
    onFilter: (TimeRange) -> Unit,
    filter: TimeRange,
) {
    onFilter(filter)
}

@Composable
internal fun StatusBlock(
    title: String,
    detail: String?,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    icon: ImageVector? = null,
) {
    // Theme colors are read once here and shared by the icon, both texts and the button.
    val c = DesktopThemeColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Dimens.Spacing.sectionPadding()),
        verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.itemGap()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        icon?.let {
            // The null content description marks the icon as decorative, so the title carries the
            // meaning for screen readers.
            Icon(it, null, Modifier.size(40.dp), tint = c.textSecondary)
        }
        Text(
            text = title,
            color = c.textSecondary,
            textAlign = TextAlign.Center,
            style = AppTypography.title(),
        )
        detail?.let {
            Text(
                text = it,
                color = c.textTertiary,
                textAlign = TextAlign.Center,
                style = AppTypography.caption(),
            )
        }
        // The button needs both a label and a callback; passing only one of them renders no button
        // at all.
        if (actionLabel != null && onAction != null) {
            // Clipping comes before the background so the accent fill is cut to the rounded button
            // corners.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(AppShapes.buttonCorner()))
                    .background(c.accentSolid)
                    .onPress(onAction)
                    .padding(horizontal = Dimens.Spacing.inset(), vertical = 8.dp),
            ) {
                Text(actionLabel, color = c.onAccent, style = AppTypography.label())
            }
        }
    }
}
