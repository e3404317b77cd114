/*
 * Two composables share this name, and Kotlin picks one by its argument types. The first lays out
 * a setting's title and optional caption beside a switch. The second draws a filled, rounded,
 * clickable label with an icon. Both take their colours and text styles from the app theme.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.desktopClickable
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
        // Weight 1f gives the text column all the width the switch leaves, so a long title wraps
        // instead of pushing the switch off the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = colors.textPrimary, style = AppTypography.body)
            // A null description adds nothing, so the row holds the title alone.
            description?.let { Text(it, color = colors.textTertiary, style = AppTypography.caption) }
        }
        // The switch holds no state of its own: it shows checked and reports taps through
        // onCheckedChange, so the caller must update checked or the switch will not move.
        Switch(checked, onCheckedChange, colors = SwitchDefaults.colors(checkedTrackColor = colors.accentSolid, checkedThumbColor = colors.onAccent))
    }
}

/** A filled button row: [icon] and [label] in [content] on [background] (the donation prompt's buttons). */
@Composable
fun SwitchRow(label: String, icon: ImageVector, background: Color, content: Color, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Order matters here: clip comes before background so the fill gets rounded corners, and
    // desktopClickable comes before padding so the padded margin still takes clicks.
    Row(
        modifier.clip(RoundedCornerShape(8.dp)).background(background).desktopClickable(onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label beside it already names the
        // button.
        Icon(icon, null, tint = content, modifier = Modifier.size(16.dp))
        Text(label, color = content, style = AppTypography.label)
    }
}
