package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.SortOrder
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.onPress

// Action row at the top of a playlist: back navigation, offline mirroring, sorting,
// selection and the overflow menu.
@Composable
private fun PlaylistActionRow(
    onBack: (() -> Unit)?,
    isOfflineMirror: Boolean,
    onOfflineToggle: (() -> Unit)?,
    sortOrder: SortOrder,
    onSortChanged: (SortOrder) -> Unit,
    selectToggled: Boolean?,
    onSelectToggle: () -> Unit,
    onActionClick: (() -> Unit)?,
    actionLabel: String,
    onEdit: (() -> Unit)?,
    onDuplicate: (() -> Unit)?,
    onShare: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    onRefresh: (() -> Unit)?
) {
    val colors = DesktopThemeColors.current

    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = Dimens.rowBottomPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.rowSpacing)
    ) {

        // Back button: arrow icon plus "Back" label
        if (onBack != null) {
            Row(
                modifier = Modifier.onPress(onBack).padding(vertical = Dimens.innerSpacing),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimens.innerSpacing)
            ) {
                Icon(
                    imageVector = Icons.Filled.ArrowBack,
                    contentDescription = "Back",
                    modifier = Modifier.size(16.dp),
                    tint = colors.textSecondary
                )
                Text(text = "Back", color = colors.textSecondary, style = AppTypography.label)
            }
        }

        // Mirror this playlist for offline use
        if (onOfflineToggle != null) {
            // The tooltip describes what pressing will do, so its text flips with isOfflineMirror.
            Tooltip(
                if (isOfflineMirror) "Stop mirroring this playlist offline. Tracks nothing else wants are removed."
                else "Keep this playlist mirrored offline: tracks arrive when they join and go when they leave."
            ) {
                OfflineMirrorButton(onOfflineToggle, isOfflineMirror = isOfflineMirror, colors = colors)
            }
        }

        // Sort order, view only
        Tooltip("Sort tracks (view only, the playlist itself is not changed)") {
            // Unlike the other controls, sorting is always shown because it changes only this
            // view.
            SortButton(sortOrder, onSortChanged)
        }

        // Select toggle
        if (selectToggled != null) {
            // A null selectToggled hides the toggle entirely. When it is shown, its condition is
            // always passed as met.
            SelectToggleButton(toggled = selectToggled, conditionMet = true, onToggle = onSelectToggle)
        }

        // Action link
        if (onActionClick != null) {
            // actionLabel is used only when onActionClick is non-null. Otherwise neither the link
            // nor its label is rendered.
            Text(
                text = actionLabel,
                modifier = Modifier
                    .onPress(onActionClick)
                    .padding(horizontal = Dimens.innerSpacing, vertical = Dimens.innerSpacing),
                color = colors.textSecondary,
                style = AppTypography.label
            )
        }

        // The overflow menu appears only when at least one of its five callbacks is non-null, so a
        // read-only playlist shows no empty menu.
        if (onEdit != null || onDuplicate != null || onShare != null || onDelete != null || onRefresh != null) {
            // Rebuilt only when one of the overflow callbacks changes
            val actions = remember(onEdit, onDuplicate, onShare, onDelete, onRefresh) {
                { buildPlaylistActions(onEdit, onDuplicate, onShare, onDelete, onRefresh) }
            }
            // actions is a remembered lambda, not a list, so buildPlaylistActions runs only when
            // that lambda is invoked.
            Dropdown.CapsuleButton(
                actions = actions,
                trigger = { MoreOptionsIcon(colors) }
            )
        }
    }
}
