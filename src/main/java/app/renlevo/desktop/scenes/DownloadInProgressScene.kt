package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.clickableWithHandCursor
import app.renlevo.desktop.data.DownloadHistory
import kotlin.Pair

// History section: a header row with a clear action, then one row per history entry.
// The entry whose id matches the first value of the selected pair gets its second value.
@Composable
private fun HistorySection(
    history: List<DownloadHistory.Entry>,
    selected: Pair<String, String>?,
    renderDiffViewer: @Composable (String, Modifier) -> Unit,
    onClearHistory: () -> Unit,
    onSelect: (DownloadHistory.Entry) -> Unit,
) {
    val colors = DesktopThemeColors.current
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.sectionGap)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f takes the leftover width, pushing Clear to the row's end.
            Text(
                text = "History",
                color = colors.textTertiary,
                style = AppTypography.label,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = "Clear",
                color = colors.accentSolid,
                style = AppTypography.label,
                modifier = Modifier.clickableWithHandCursor(onClearHistory),
            )
        }
        // Read once for the whole list so every row is given the same now value.
        val now = rememberNowMs()
        // Only the entry whose id equals selected.first receives selected.second; every other row,
        // and all rows when nothing is selected, get null.
        history.forEach { entry ->
            val second = selected?.takeIf { it.first == entry.entryId }?.second
            // Keyed on onSelect and entry so each row keeps the same click lambda across
            // recompositions and is rebuilt only when either changes.
            val onClick = remember(onSelect, entry) { { onSelect(entry) } }
            BatchItemRow(entry, second, renderDiffViewer, now, onClick)
        }
    }
}
