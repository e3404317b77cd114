/*
 * Builds the header row of the radio station scene and supplies the name filter for station lists.
 * filterStations returns the list unchanged for a blank query, otherwise it keeps the stations
 * whose name contains the trimmed query, ignoring case. RadiosHeader holds no state: the caller
 * owns the query and view mode and gets changes back through callbacks.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.renlevo.android.model.RadioStation
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Tooltip

/** Filters radio stations by name (case-insensitive). */
fun filterStations(list: List<RadioStation>, query: String): List<RadioStation> {
    // Trimming means "  jazz " matches "Smooth Jazz FM", and a query of only spaces counts as
    // empty.
    val trimmed = query.trim()
    if (trimmed.isEmpty()) return list
    return list.filter { it.name.contains(trimmed, ignoreCase = true) }
}

@Composable
internal fun RadiosHeader(
    query: String,
    onQueryChange: (String) -> Unit,
    showSearch: Boolean,
    onAddClick: (() -> Unit)?,
    isGridView: Boolean = false,
    onViewToggle: (Boolean) -> Unit = {}
) {
    val colors = DesktopThemeColors.getColors()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = Dimens.Spacing.gap()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.gap())
    ) {
        Text("Radios", color = colors.textPrimary, style = AppTypography.Typography.headline())
        // This weighted empty Box takes the leftover width, pushing the search and add controls to
        // the right edge.
        Box(Modifier.weight(1f))
        if (showSearch) {
            RadiosViewSwitch(isGridView, onViewToggle)
            RadiosScene.FilterField(query, onQueryChange)
        }
        // A null callback hides the add button instead of disabling it.
        if (onAddClick != null) {
            Tooltip(text = "Add radio station") {
                RadiosSceneParts.AddRadioButton(onClick = onAddClick, col = colors)
            }
        }
    }
}
