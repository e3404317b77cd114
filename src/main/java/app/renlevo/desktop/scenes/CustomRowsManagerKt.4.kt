package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.CustomHomeRow
import app.renlevo.android.model.CustomHomeRowUtils
import app.renlevo.android.model.Playlist
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.onPress
import app.renlevo.desktop.primaryButton

// Editor body: a header with Cancel, title and Save, then a scrolling column with the name,
// source mode, order and the settings of the chosen mode; existing rows also get a Delete button.
@Composable
private fun CustomRowEditor(
    row: CustomHomeRow,
    isNew: Boolean,
    colors: DesktopColors,
    draft: CustomHomeRow,
    titleState: MutableState<String>,
    playlists: List<Playlist>,
    username: String,
    onSave: (CustomHomeRow) -> Unit,
    onDelete: (CustomHomeRow) -> Unit,
    onCancel: () -> Unit,
    scope: ColumnScope,
    modeState: MutableState<PlaylistMode>,
    orderState: MutableState<CustomHomeRow.Order>,
    ruleState: MutableState<String>,
    enabledState: MutableState<Boolean>,
    ownerState: MutableState<CustomHomeRow.Owner>,
    tagsState: MutableState<List<String>>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(AppShapes.button))
                .background(colors.focused)
                .onPress(onClick = onCancel)
                .padding(horizontal = Dimens.horizontal, vertical = 10.dp)
        ) {
            Text(text = "Cancel", color = colors.textPrimary, style = AppTypography.label)
        }
        // The two equal-weight spacers centre the title in the space between the buttons. It is
        // centred in the row only when both buttons are the same width.
        Spacer(modifier = Modifier.weight(1f))
        // An existing row's header shows its saved name, not the name being typed.
        Text(text = if (isNew) "New Row" else row.name, color = colors.textPrimary, style = AppTypography.title)
        Spacer(modifier = Modifier.weight(1f))
        // Save hands over draft, not titleState. Its enabled check uses the same blank test as the
        // hint under the name field, so the hint shows exactly while Save is disabled.
        primaryButton(text = "Save", enabled = CustomHomeRowUtils.isNotBlank(getTitle(titleState)), onClick = { onSave(draft) })
    }

    // Modifier.weight is a ColumnScope extension, so it needs the caller's scope. With fill =
    // false the body takes only the height it needs, up to the space left under the header, and
    // scrolls past that, so the header row stays visible.
    Column(
        modifier = with(scope) { Modifier.weight(1f, fill = false) }.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(Dimens.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        renderGroupLabel(text = "Name")
        textField(value = getTitle(titleState), placeholder = "For example Decades", onValueChange = { applyTitle(titleState, it) })
        if (CustomHomeRowUtils.isBlank(getTitle(titleState))) {
            Text(text = "Give the row a name to save it.", color = colors.textTertiary, style = AppTypography.caption)
        }

        DropdownSelector(options = PlaylistMode.entries.toList(), selected = getOption(modeState), label = { labelFor(it) }, onSelect = { setOption(modeState, it) })
        Text(text = getOption(modeState).footer, color = colors.textTertiary, style = AppTypography.caption)
        DropdownSelector(options = CustomHomeRow.Order.entries.toList(), selected = getOrder(orderState), label = { labelFor(it) }, onSelect = { updateOrder(orderState, it) })
        Text(text = "A shuffled row gets a new order each time Home opens.", color = colors.textTertiary, style = AppTypography.caption)

        // Every mode other than RULE and OWNER falls through to picking playlists by hand.
        when (getOption(modeState)) {
            PlaylistMode.RULE -> {
                renderGroupLabel(text = "Name starts with")
                textField(value = getRulePrefix(ruleState), placeholder = "For example Mood/", onValueChange = { commitTitle(ruleState, it) })
                // The preview is built from draft, the same value Save would pass on.
                renderMatchesNow(row = draft, playlists = playlists, username = username)
            }
            PlaylistMode.OWNER -> {
                SwitchRow(label = "Only public", caption = null, checked = getEnabled(enabledState), onChange = { updateEnabled(enabledState, it) })
                renderGroupLabel(text = "Owner")
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The current owner is passed along with the playlists and username when the
                    // option list is built.
                    for (option in CustomHomeRowUtils.listOwners(playlists, username, getOwner2(ownerState))) {
                        Row(
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(AppShapes.card))
                                .onPress(onClick = { assignOwner(option, ownerState) })
                                .padding(vertical = 5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(text = ownerLabel(option), modifier = Modifier.weight(1f), color = colors.textPrimary, style = AppTypography.body)
                            // The check mark follows sameOwner rather than plain equality.
                            if (sameOwner(option, getOwner2(ownerState))) {
                                Icon(imageVector = Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.resolvedAccentSolid)
                            }
                        }
                    }
                }
                renderMatchesNow(row = draft, playlists = playlists, username = username)
            }
            else -> {
                renderGroupLabel(text = "Playlists")
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    for (playlist in playlists) {
                        // The position in the tags list is shown 1-based. With tags [b, a],
                        // playlist a shows "2" and b shows "1"; -1 means the playlist is not
                        // picked and nothing is drawn.
                        val index = getTags(tagsState).indexOf(playlist.id)
                        Row(
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(AppShapes.card))
                                .onPress(onClick = { addPlaylist(playlist, tagsState) })
                                .padding(vertical = 5.dp),
                            horizontalArrangement = Arrangement.spacedBy(Dimens.medium),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(text = playlist.name, modifier = Modifier.weight(1f), color = colors.textPrimary, style = AppTypography.body)
                            if (index >= 0) {
                                Text(text = (index + 1).toString(), color = colors.textTertiary, style = AppTypography.caption)
                                Icon(imageVector = Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.resolvedAccentSolid)
                            }
                        }
                    }
                }
            }
        }

        // Only an existing row gets a Delete button, since a new row has nothing to delete.
        if (!isNew) {
            Spacer(modifier = Modifier.height(Dimens.medium))
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(AppShapes.button))
                    .background(colors.focused)
                    .onPress(onClick = { onDelete(row) })
                    .padding(horizontal = Dimens.horizontal, vertical = 10.dp)
            ) {
                Text(text = "Delete Row", color = colors.destructive, style = AppTypography.label)
            }
        }
    }
}

private fun doNothing() {}
