package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.librarydoctor.LibraryDoctorStrings
import app.renlevo.desktop.onPress

object LibraryDoctorScene {
    @Composable
    private fun CheckRow(
        title: String,
        count: Int?,
        indicatorColor: Color,
        selected: Boolean,
        onClick: () -> Unit,
        badgeCount: Int = 0,
    ) {
        val colors = DesktopThemeColors.colors
        val shape = RoundedCornerShape(7.dp)
        // Clipping before the background makes the fill follow the rounded corners.
        val modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.elevated)
        // The border comes before the padding, so it is drawn at the row's outer edge, outside the
        // padded content. It is always present and only turns transparent when unselected.
        val rowModifier = onPress(
            modifier.border(
                width = 2.dp,
                color = if (selected) colors.accentSolid else Color.Transparent,
                shape = shape,
            ),
            onClick,
        ).padding(
            horizontal = Dimens.contentPadding,
            vertical = Dimens.contentPaddingSmall,
        )

        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.spacedBy(Dimens.contentPaddingSmall),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(indicatorColor),
            )

            // Weight 1 takes the leftover width, pushing the badge and count to the row's end.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = colors.textPrimary,
                style = AppTypography.bodyStyle(),
            )

            // Zero or negative badge counts show no badge or tooltip.
            if (badgeCount > 0) {
                Tooltip(LibraryDoctorStrings.countText(badgeCount)) {
                    renderCountBadge(colors, badgeCount)
                }
            }

            // Only a null count hides the number; zero is still shown as "0".
            if (count != null) {
                Text(
                    text = count.toString(),
                    color = colors.textPrimary,
                    style = AppTypography.labelStyle(),
                )
            }
        }
    }

    @Composable
    private fun severityColor(check: LibraryDoctorCheck, issueCount: Int): Color {
        val colors = DesktopThemeColors.colors
        // A check without issues is shown as passed, whatever its severity.
        return when {
            issueCount <= 0 -> colors.statusGood
            // Informational is tested before severe, so a check flagged as both gets the muted
            // colour, not the destructive one.
            check.isInformational -> colors.textTertiary
            check.isSevere -> colors.destructive
            else -> colors.statusWarn
        }
    }

}
