package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.onPress

@Composable
private fun PickerRow(title: String, subtitle: String?, icon: ImageVector, onClick: () -> Unit) {
    val clr = app.renlevo.desktop.DesktopThemeColors.getColors()
    val e = app.renlevo.desktop.Dimens.spacing.edge()
    // Clip comes before onPress so anything the press handler draws stays inside the rounded
    // shape. Padding comes after it, so the padded margin also responds to presses.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(app.renlevo.desktop.AppShapes.shapes.c())).onPress(onClick)
            .padding(horizontal = e, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(icon, null, tint = clr.textSecondary, modifier = Modifier.size(18.dp))
        // Weight 1f gives the text column all leftover width, keeping the chevron at the row's end
        // even with a long title.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(title, style = app.renlevo.desktop.AppTypography.typography.g().copy(fontWeight = FontWeight.SemiBold), color = clr.textPrimary)
            // A null subtitle leaves only the title line.
            if (subtitle != null) caption(subtitle, clr.textTertiary)
        }
        Icon(Icons.Filled.ChevronRight, null, tint = clr.textTertiary, modifier = Modifier.size(14.dp))
    }
}
