/*
 * Draws a fixed-width, single-line filter box with a placeholder and a clear icon, and wraps a
 * radio row in a right-click context menu. The filter field keeps no text of its own: it shows
 * `query` and reports each edit through `onQueryChange`, so the caller must store the new value
 * and pass it back for typing to appear. The row wrapper builds its menu entries through
 * RadiosSceneParts and draws the row through RadioRow.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.RadioStation
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress
import app.renlevo.desktop.withContentDescription

object RadiosScene {
    /**
     * The field gets this fixed width from Dimens.cardWidth instead of filling its parent.
     */
    private val CardWidth = Dimens.cardWidth

    @Composable
    fun FilterField(
        query: String,
        onQueryChange: (String) -> Unit
    ) {
        val colors = DesktopThemeColors.colors
        // Clip comes before background so the fill is rounded, and the border uses the same radius
        // so the corners line up; the border is always drawn in the focused color. Padding comes
        // last, so the text sits inside the outline.
        Row(
            modifier = Modifier
                .width(CardWidth)
                .clip(RoundedCornerShape(AppShapes.radius))
                .background(colors.inputBackground)
                .border(
                    width = 1.dp,
                    color = colors.focused,
                    shape = RoundedCornerShape(AppShapes.radius)
                )
                .padding(horizontal = Dimens.inset, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(Dimens.gap),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A weight of 1f gives the text area all the width the clear icon leaves, which keeps
            // the icon at the end of the row.
            Box(
                modifier = Modifier
                    .weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                // Placeholder
                if (query.isEmpty()) {
                    // The placeholder shares the Box with the text field and is placed first, so
                    // the field draws over it; a query of "" shows "Filter…", and "a" hides it.
                    Text(
                        text = "Filter…",
                        color = colors.textTertiary,
                        style = AppTypography.body
                    )
                }
                // Edits go straight to the caller, so if the caller ignores an update, the field
                // keeps showing the old query.
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier
                        .withContentDescription("Filter…")
                        .fillMaxWidth(),
                    textStyle = TextStyle(
                        color = colors.textPrimary,
                        fontSize = AppTypography.body.fontSize
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(colors.accentSolid)
                )
            }
            // The clear icon only appears when there is text to clear, and it passes the same
            // callback to RadiosSceneParts.clearSearch.
            if (query.isNotEmpty()) {
                Icon(
                    imageVector = Icons.Filled.Clear,
                    contentDescription = "Clear the filter",
                    modifier = Modifier
                        .size(14.dp)
                        .onPress(onClick = { RadiosSceneParts.clearSearch(onQueryChange) }),
                    tint = colors.textTertiary
                )
            }
        }
    }

    @Composable
    internal fun RadioRowWithMenu(
        station: RadioStation,
        onClick: () -> Unit,
        onEdit: (() -> Unit)?,
        onDelete: (() -> Unit)?,
        subtitle: String? = null,
        icon: (@Composable (String, Modifier) -> Unit)? = null,
        isSelected: Boolean = false,
        onFavorite: (() -> Unit)? = null
    ) {
        // The menu items come from a lambda, so they are built from the callbacks and isSelected
        // of the current composition; nullable actions are passed through unchanged.
        ContextMenuArea(
            items = { RadiosSceneParts.radioMenuItems(onFavorite, onEdit, onDelete, isSelected) }
        ) {
            // The row itself gets only the click, subtitle, icon and selection; favorite, edit and
            // delete are reachable only through the menu.
            RadioRow(station, onClick, subtitle, icon, isSelected)
        }
    }
}
