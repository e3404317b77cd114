/*
 * Draws two desktop controls for radio stations: a two-segment switch between list and grid
 * layout, and a wrapper that adds a right-click menu and a play tooltip around a station tile. The
 * switch holds no state of its own. It shows the gridView it is given and reports changes through
 * onChange. The tile wrapper passes its nullable callbacks to a helper, and each null callback
 * leaves its menu entry out.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.RadioStation
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.LocalDesktopColors
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.onPress

// Segmented toggle between the list and the grid layout of the radio stations.
@Composable
internal fun RadiosViewSwitch(
    gridView: Boolean,
    onChange: (Boolean) -> Unit,
) {
    val colors = LocalDesktopColors.current
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(AppShapes.controlRadius))
            .background(colors.surface)
            .padding(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each pair holds the value sent to onChange and the icon's content description, so the
        // list segment always comes first and the grid segment second.
        listOf(false to "List", true to "Grid").forEach { (grid, label) ->
            val selected = grid == gridView
            // The tooltip names the view a press switches to.
            Tooltip(if (grid) "Show as Grid" else "Show as List") {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.cornerSmall))
                        .background(if (selected) colors.selection else Color.Transparent)
                        .onPress { if (!selected) onChange(grid) }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    val icon = if (grid) Icons.Filled.GridView else Icons.AutoMirrored.Filled.FormatListBulleted
                    Icon(icon, contentDescription = label, modifier = Modifier.size(15.dp), tint = if (selected) colors.onSelection else colors.muted)
                }
            }
        }
    }
}

/**
 * Adds entries in a fixed order (Favorite, Edit, Delete), each only when its callback is non-null,
 * so all-null callbacks give an empty list; the first label reads "Unfavorite" when isFavorite is
 * true.
 */
private fun buildContextMenuItems(
    onFavorite: (() -> Unit)?,
    onEdit: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    isFavorite: Boolean,
): List<ContextMenuItem> = buildList {
    if (onFavorite != null) add(ContextMenuItem(if (isFavorite) "Unfavorite" else "Favorite") { onFavorite() })
    if (onEdit != null) add(ContextMenuItem("Edit") { onEdit() })
    if (onDelete != null) add(ContextMenuItem("Delete") { onDelete() })
}

/**
 * onDelete defaults to null, so callers that leave it out get no Delete entry.
 */
@Composable
fun RadioTileWithMenu(
    station: RadioStation,
    onPlay: () -> Unit,
    onFavorite: (() -> Unit)?,
    onEdit: (() -> Unit)?,
    selection: String,
    onLoadCover: (@Composable (url: String, modifier: Modifier) -> Unit)?,
    isFavorite: Boolean,
    onDelete: (() -> Unit)? = null,
) {
    // The items are built inside the lambda that ContextMenuArea calls, not when this function
    // runs.
    ContextMenuArea(items = { buildContextMenuItems(onFavorite, onEdit, onDelete, isFavorite) }) {
        // The tooltip names what a press does.
        Tooltip("Play ${station.name}") { RadioTile(station, onPlay, selection, onLoadCover, isFavorite) }
    }
}
