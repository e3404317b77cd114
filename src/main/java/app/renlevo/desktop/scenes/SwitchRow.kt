package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography

/** A setting's switch with its title and, below it, an optional description. */
@Composable
fun SwitchRow(title: String, description: String?, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val colors = AppTheme.colors
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = colors.textPrimary, style = AppTypography.body)
            description?.let { Text(it, color = colors.textTertiary, style = AppTypography.caption) }
        }
        Switch(checked, onCheckedChange, colors = SwitchDefaults.colors(checkedTrackColor = colors.accentSolid, checkedThumbColor = colors.onAccent))
    }
}
