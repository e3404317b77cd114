/*
 * Three private composables draw the radio station scene controls: a grid/list view toggle, a
 * station row with a right-click context menu, and a grid tile that tracks hover. Each reads the
 * theme colours or callbacks it needs and hands drawing to a separate content composable, wrapping
 * it in a tooltip or context menu.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import app.renlevo.android.model.RadioStation
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Tooltip

// ── View Switch ──

@Composable
private fun RadiosViewSwitch(
    isGridView: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    val t = DesktopThemeColors.colors
    // The tooltip names the view that toggling would switch to, the opposite of the current one.
    Tooltip(if (isGridView) "Show as List" else "Show as Grid") {
        RadiosViewSwitchContent(t, isGridView, onToggle)
    }
}

// ── Radio Tile with Context Menu ──

@Composable
private fun RadioTileWithMenu(
    station: RadioStation,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
    onEdit: () -> Unit,
    accentColor: String? = null,
    artworkContent: (@Composable (uri: String, modifier: Modifier) -> Unit)? = null,
    preferArtwork: Boolean = false,
    onRemove: (() -> Unit)? = null,
) {
    // The remembered value is itself a lambda, so the menu items are built each time the menu
    // opens, and the lambda is replaced only when these keys change.
    val menuItems = remember(onRemove, preferArtwork, onToggleFavorite, onEdit) { { buildContextMenuItems(onToggleFavorite, onEdit, onRemove, preferArtwork) } }
    ContextMenuArea(
        items = menuItems,
    ) {
        radioRow(station, onClick, accentColor, artworkContent, preferArtwork)
    }
}

// ── Grid Radio Tile ──

@Composable
private fun RadioTile(
    station: RadioStation,
    onClick: () -> Unit,
    accentColor: String? = null,
    artworkContent: (@Composable (uri: String, modifier: Modifier) -> Unit)? = null,
    preferArtwork: Boolean = false,
) {
    val t = DesktopThemeColors.colors
    // Remembering keeps one interaction source across recompositions, so the hover state collected
    // below follows the tile's own hover events.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Only the title style is used; the other three components are discarded.
    val (titleFont, _, _, _) = captionTextStyles(gridCaptionFonts())
    Tooltip("Play ${station.name}") {
        RadioTileContent(interactionSource, onClick, t, station, titleFont, isHovered, accentColor, artworkContent, preferArtwork)
    }
}
