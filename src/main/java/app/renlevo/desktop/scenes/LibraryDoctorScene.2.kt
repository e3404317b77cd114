package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens

object LibraryDoctorScene {

    // Explains that the report is server-only and offers a button to pick the local music folder.
    @Composable
    private fun FolderNotice(onChoose: () -> Unit) {
        val colors = DesktopThemeColors.getColors()
        // Clip comes before background so the fill gets the rounded corners, and padding comes
        // after background so the fill also covers the padded area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(AppShapes.medium))
                .background(colors.elevated)
                .padding(Dimens.medium),
            horizontalArrangement = Arrangement.spacedBy(Dimens.medium),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon only decorates the text beside it, so it has no content description.
            Icon(
                Icons.Filled.FolderOpen, contentDescription = null,
                modifier = Modifier.size(16.dp), tint = colors.textSecondary
            )
            // Weight makes the text take the width left over once the icon and button are
            // measured, so long copy wraps instead of pushing the button out of the row.
            Text(
                "This report comes from your server only. To check an album's files and fix them, choose the folder on this computer that holds your server's music, for example the mounted NAS share.",
                style = AppTypography.body,
                color = colors.textSecondary,
                modifier = Modifier.weight(1f)
            )
            RenleVoButton("Choose Music Folder", variant = ButtonVariant.SECONDARY, onClick = onChoose)
        }
    }

    // A single warning message with a leading warning icon.
    @Composable
    private fun WarnLine(text: String) {
        val colors = DesktopThemeColors.getColors()
        // Top alignment keeps the icon level with the first line when a long warning wraps.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            Icon(
                Icons.Filled.Warning, contentDescription = null,
                modifier = Modifier.size(14.dp), tint = colors.statusWarn
            )
            Text(text, style = AppTypography.body, color = colors.statusWarn)
        }
    }
}
