package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.primaryButton

/** The parts a library list's header is made of: its title row, its section switch and its error line. */
internal object AlbumCardComponents {
    /** The switch between a list's [sections]; [selected] is filled. */
    @Composable
    fun <T> showLibrarySegmentedControl(sections: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) =
        SegmentedControl(sections, selected, label, onSelect)

    /** The list's [text] as its title, with [actions] at the row's end. */
    @Composable
    fun LibraryTitleRow(text: String, actions: @Composable RowScope.() -> Unit) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Text(text, style = AppTypography.titleLarge, color = DesktopThemeColors.colors.textPrimary)
            actions()
        }
    }

    /** A list that failed to load: [text] says why, and Retry runs [onClick]. */
    @Composable
    fun showLibraryError(text: String, onClick: () -> Unit) {
        val colors = DesktopThemeColors.colors
        Column(Modifier.fillMaxWidth().padding(Dimens.large), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Dimens.spacingS)) {
            Text(text, color = colors.textSecondary, style = AppTypography.body)
            primaryButton(text = "Retry", onClick = onClick)
        }
    }
}
