package app.renlevo.desktop.scenes

import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import app.renlevo.desktop.DesktopThemeColors

/** The controls' shared colours. */
object ActionButton {
    /** A settings switch: the accent track when on, as [SwitchRow]'s. */
    @Composable
    fun switchColors(): SwitchColors {
        val colors = DesktopThemeColors.colors
        return SwitchDefaults.colors(checkedTrackColor = colors.accentSolid, checkedThumbColor = colors.onAccent)
    }
}

/** A filled button: [icon] and [text] in [contentColor] on [containerColor], as [SwitchRow]'s button draws it. */
@Composable
fun ActionButton(text: String, icon: ImageVector, containerColor: Color, contentColor: Color, onClick: () -> Unit, modifier: Modifier = Modifier) =
    SwitchRow(text, icon, containerColor, contentColor, onClick, modifier)
