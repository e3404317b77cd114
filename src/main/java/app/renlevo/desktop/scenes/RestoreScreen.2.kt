package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.librarydoctor.TextSanitizer
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.librarydoctor.LibraryDoctorController

@Composable
private fun CompareTable(changes: List<LibraryDoctorController.TagChange>) {
    val colors = DesktopThemeColors.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Dimens.gapSmall),
            verticalAlignment = Alignment.Top,
        ) {
            // The 150dp label width must match the field column in the rows below.
            Text(
                "Field",
                style = AppTypography.label.copy(fontWeight = FontWeight.SemiBold),
                color = colors.textTertiary,
                modifier = Modifier.width(150.dp),
            )
            Text(
                "In the file now",
                style = AppTypography.label.copy(fontWeight = FontWeight.SemiBold),
                color = colors.textTertiary,
                modifier = Modifier.weight(1f),
            )
            // This 14dp gap stands in for the 14dp arrow icon in each row, so the header's two
            // value columns line up with the row columns. Keep the two sizes equal.
            Spacer(Modifier.width(14.dp))
            Text(
                "Will become",
                style = AppTypography.label.copy(fontWeight = FontWeight.SemiBold),
                color = colors.textTertiary,
                modifier = Modifier.weight(1f),
            )
        }

        changes.forEach { change ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(Dimens.gapSmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    change.field.displayLabel,
                    style = AppTypography.body,
                    color = colors.textSecondary,
                    modifier = Modifier.width(150.dp),
                )
                // A null current value shows as "(empty)". Values are sanitized before display and
                // clipped to one line, so long tags cannot make rows taller.
                Text(
                    text = change.currentFileValue?.let { TextSanitizer.sanitize(it) } ?: "(empty)",
                    style = AppTypography.body.copy(textDecoration = TextDecoration.LineThrough),
                    color = colors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Icon(
                    Icons.Filled.ArrowForward,
                    null,
                    modifier = Modifier.size(14.dp),
                    tint = colors.textTertiary,
                )
                // A removal shows "(removed)" in the secondary color and never shows newValue.
                Text(
                    text = if (change.isRemoval) "(removed)" else TextSanitizer.sanitize(change.newValue),
                    style = AppTypography.body.copy(fontWeight = FontWeight.Medium),
                    color = if (change.isRemoval) colors.textSecondary else colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
