/*
 * Renders a modal overlay for choosing which music folders the app is scoped to. The dialog holds
 * no selection state of its own: it reads every checkmark from the passed LibrarySelection and
 * reports each tap through a callback, so checkmarks change only after the caller updates the
 * selection and recomposes. onOpened fires once when the dialog enters composition, and the scrim,
 * the close icon and the Done button all call onDismiss. LibraryToggleRow and Divider are private
 * helpers used for the rows and separators.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.LibrarySelection
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress

/**
 * Multi-library ("scope the app to a subset of your music folders")
 * dialog. Sections:
 *
 *  - "All Libraries" toggle, and
 *  - one toggle per available music folder.
 */
@Composable
fun LibrariesDialog(
    selection: LibrarySelection,
    onFolderToggled: (id: String) -> Unit,
    onAllSelected: () -> Unit,
    onOpened: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = DesktopThemeColors.current

    // Keyed on Unit, so this runs on first composition only, not on each recomposition after a
    // toggle; it runs again only if the dialog leaves and re-enters composition.
    LaunchedEffect(Unit) { onOpened() }

    // Full-window dimmed scrim; a press anywhere outside the card calls onDismiss.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .onPress(onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The same cornerLarge shape is given to shadow, clip and border so all three share one
        // outline; clipping before background keeps the chrome fill inside the rounded corners.
        Column(
            modifier = Modifier
                .width(460.dp)
                .heightIn(max = 480.dp)
                .shadow(24.dp, RoundedCornerShape(AppShapes.cornerLarge()))
                .clip(RoundedCornerShape(AppShapes.cornerLarge()))
                .background(colors.chrome)
                .border(
                    width = 1.dp,
                    color = colors.focused,
                    shape = RoundedCornerShape(AppShapes.cornerLarge()),
                )
                // Swallow clicks so they don't reach the dismissing scrim.
                .onPress {}
                .padding(Dimens.Spacing.large()),
            verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium()),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Libraries",
                    color = colors.textPrimary,
                    style = AppTypography.title(),
                )
                // Weighted empty box takes the free width and pushes the close button to the
                // trailing edge, even though the row is arranged from the start.
                Box(Modifier.weight(1f))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.cornerSmall()))
                        .onPress(onDismiss)
                        .padding(4.dp),
                ) {
                    // The "Close" content description labels this icon for accessibility, while
                    // the row icons pass null.
                    Icon(Icons.Filled.Close, "Close", Modifier.size(18.dp), colors.textSecondary)
                }
            }
            Text(
                text = "Scope RenleVo to a subset of your server's music folders. The selection applies to every shelf, grid, and search across the app.",
                color = colors.textTertiary,
                style = AppTypography.caption(),
            )
            Divider()
            // weight(1f) gives this list whatever height the header, caption, divider and Done row
            // leave within the 480dp cap, and verticalScroll lets a long folder list scroll while
            // the header and footer stay in view.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // This row is checked from selection.isAllSelected, and a tap calls onAllSelected
                // with no folder id.
                LibraryToggleRow(
                    label = "All Libraries",
                    icon = Icons.Filled.LibraryBooks,
                    checked = selection.isAllSelected,
                    onClick = onAllSelected,
                )
                // Divider takes no modifier, so the vertical spacing comes from this wrapping box.
                Box(Modifier.padding(vertical = 4.dp)) {
                    Divider()
                }
                // One row per available folder, in list order. A tap passes folder.id rather than
                // the name, so two folders with the same name stay distinct. With an empty list,
                // only the All Libraries row is shown.
                selection.available.forEach { folder ->
                    LibraryToggleRow(
                        label = folder.name,
                        icon = Icons.Filled.Folder,
                        checked = selection.isSelected(folder.id),
                        onClick = { onFolderToggled(folder.id) },
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                // Done only dismisses the dialog; it commits nothing, because each toggle was
                // already reported through its callback.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.cornerSmall()))
                        .background(colors.resolvedAccent)
                        .onPress(onDismiss)
                        .padding(horizontal = Dimens.Spacing.large(), vertical = 8.dp),
                ) {
                    Text("Done", color = colors.onAccent, style = AppTypography.button())
                }
            }
        }
    }
}

/**
 * The whole row is the tap target. onPress comes before padding, so the padded area also responds
 * to presses.
 */
@Composable
private fun LibraryToggleRow(
    label: String,
    icon: ImageVector,
    checked: Boolean,
    onClick: () -> Unit,
) {
    val colors = DesktopThemeColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.cornerSmall()))
            .onPress(onClick)
            .padding(horizontal = Dimens.Spacing.small(), vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.small()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Null content description, since the label text beside the icon already names the row.
        Icon(icon, null, Modifier.size(18.dp), colors.textSecondary)
        Text(label, color = colors.textPrimary, style = AppTypography.body())
        Box(Modifier.weight(1f))
        // Unchecked rows leave the trailing slot empty. The weighted spacer keeps the label at the
        // start either way, and the 14dp check is smaller than the 18dp leading icon, so toggling
        // does not change the row height.
        if (checked) {
            Icon(Icons.Filled.Check, null, Modifier.size(14.dp), colors.accent)
        }
    }
}

@Composable
private fun Divider() {
    val colors = DesktopThemeColors.current
    // A 1dp line drawn in the focused color, the same color as the card border.
    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(colors.focused))
}
