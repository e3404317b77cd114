/*
 * Draws the Playlists screen as one adaptive grid: a full-width header with sort menu, filter and
 * create buttons, then smart playlist tiles, then either a placeholder or the filtered server
 * playlists. The filter text, the create dialog flag and the smart playlist being edited are local
 * remembered state. Setting editingSmart opens the rule editor, and creating opens the name
 * dialog, both drawn after the grid. Also holds the add-to-playlist picker dialog and the square
 * tile and face used for smart playlists.
 */
package app.renlevo.desktop.scenes

import androidx.compose.ui.graphics.compositeOver
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PlaylistSort
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.primaryButton
import app.renlevo.desktop.tileClickable

/** "12 songs · 48 min" for a playlist; parts the server did not give are left out. */
fun playlistSummary(playlist: Playlist): String = listOfNotNull(
    playlist.songCount?.let { if (it == 1) "1 song" else "$it songs" },
    playlist.durationSeconds?.takeIf { it > 0 }?.let { "${it / 60} min" },
    playlist.owner,
).joinToString(" · ")

/**
 * The Playlists scene: the server's playlists in the order handed ([sort], the [pinnedIds] first; its menu
 * picks another, [onSortChange]), with a filter and New Playlist, drawn as [LazyPlaylistItems]' cards (covers
 * through [coverUrl]); a click opens one ([onOpen]), its menu plays ([onPlay]), shuffles ([onShuffle]) or pins
 * it to the top ([onPin]).
 */
@Composable
fun PlaylistsScene(
    playlists: List<Playlist>,
    isLoading: Boolean,
    onOpen: (Playlist) -> Unit,
    onPlay: (Playlist) -> Unit,
    onCreate: (String) -> Unit,
    smartPlaylists: List<app.renlevo.android.model.SmartPlaylist> = emptyList(),
    onOpenSmart: (app.renlevo.android.model.SmartPlaylist) -> Unit = {},
    onNewSmart: (() -> Unit)? = null,
    onSaveSmart: (app.renlevo.android.model.SmartPlaylist) -> Unit = {},
    onDeleteSmart: ((app.renlevo.android.model.SmartPlaylist) -> Unit)? = null,
    onShuffle: ((Playlist) -> Unit)? = null,
    coverUrl: ((String) -> String)? = null,
    pinnedIds: Set<String> = emptySet(),
    onPin: ((Playlist) -> Unit)? = null,
    sort: PlaylistSort = PlaylistSort.NAME,
    onSortChange: ((PlaylistSort) -> Unit)? = null,
) {
    // The filter, creating and editingSmart state is local to this composable, so it is reset when
    // the scene leaves composition.
    val colors = DesktopThemeColors.colors
    var filter by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }
    val editingSmart = remember { mutableStateOf<app.renlevo.android.model.SmartPlaylist?>(null) }
    // Recomputed only when the list or the filter changes. A blank filter keeps every playlist;
    // otherwise the trimmed text is matched case-insensitively anywhere in the name, so " rock "
    // matches "Indie Rock".
    val shown = remember(playlists, filter) {
        playlists.filter { filter.isBlank() || it.name.contains(filter.trim(), ignoreCase = true) }
    }
    val gridState = rememberLazyGridState()
    // Built from the filtered list and the callbacks on each composition; the grid below asks it
    // for a cell by index into shown.
    val cells = LazyPlaylistItems(shown, pinnedIds, false, "/", onPlay, onShuffle, onPin, colors, onOpen, coverUrl)
    Box(Modifier.fillMaxSize().background(colors.canvas)) {
        // As many columns as fit at the home cover side as their minimum width.
        LazyVerticalGrid(
            GridCells.Adaptive(homeCoverSide(Dimens.AlbumArtSize)),
            Modifier.fillMaxSize(),
            gridState,
            PaddingValues(Dimens.medium),
            verticalArrangement = Arrangement.spacedBy(Dimens.medium),
            horizontalArrangement = Arrangement.spacedBy(Dimens.medium),
        ) {
            // The header spans every column of its row.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Row(Modifier.fillMaxWidth().padding(bottom = Dimens.small), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Dimens.small)) {
                    Text("Playlists", style = AppTypography.titleLarge, color = colors.textPrimary, modifier = Modifier.weight(1f))
                    // The sort menu appears only when onSortChange is given. Each PlaylistSort
                    // entry becomes a checkable item, ticked for the current sort, and picking one
                    // passes that entry to the callback.
                    onSortChange?.let { change ->
                        RenleVoMenu.CapsuleButton({ PlaylistSort.entries.map { MenuEntry.Checkable(it.label, it == sort) { change(it) } } }) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                androidx.compose.material3.Icon(Icons.AutoMirrored.Filled.Sort, "Sort", Modifier.size(16.dp), tint = colors.textSecondary)
                                Text(sort.label, style = AppTypography.bodyMedium, color = colors.textSecondary, maxLines = 1)
                            }
                        }
                    }
                    // Typing updates filter, which recomputes shown through its remember keys and
                    // also refilters the smart playlists below.
                    FilterField(filter, { filter = it }, "Filter playlists…")
                    // The smart playlist button is drawn only when onNewSmart is given, while New
                    // Playlist always appears and just sets creating.
                    onNewSmart?.let { primaryButton("New Smart Playlist", it, primary = false) }
                    primaryButton("New Playlist", { creating = true })
                }
            }
            // Smart playlists (kept on this machine) first, each a click from its page; a cell's menu edits its rules or deletes it.
            val smart = smartPlaylists.filter { filter.isBlank() || it.name.contains(filter.trim(), ignoreCase = true) }
            // The shared editingSmart state is passed in here; once anything sets it, the editor
            // drawn after the grid opens for that playlist.
            val smartCells = LazyGridItemsContent(smart, onDeleteSmart, editingSmart, onOpenSmart)
            // The "smart-" prefix keeps a smart playlist's key apart from a server playlist with
            // the same id in this one grid.
            items(smart.size, key = { "smart-" + smart[it].id }) { i -> smartCells(this, i) }
            // Only the filtered server playlists decide the placeholder, so it can appear even
            // while smart tiles are shown above it.
            if (shown.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    // Loading is checked first, so an empty list still loading gets a spacer
                    // rather than the no-playlists message. A non-empty list with nothing shown
                    // means the filter matched none.
                    when {
                        isLoading -> PlaylistsSceneFixedContent.gridSpacerLambda(this, 0)
                        playlists.isEmpty() -> PlaylistsSceneFixedContent.noPlaylistsLambda(this)
                        else -> PlaylistsSceneFixedContent.noMatchesLambda(this)
                    }
                }
            }
            // Cells are keyed by playlist id, so grid items keep their identity when the filter or
            // order changes.
            items(shown.size, key = { shown[it].id }) { i -> with(cells) { content(i) } }
        }
        // The scrollbar is placed in the same Box as the grid and follows the grid's scroll state.
        AutoHideScrollbar(this, gridState)
    }
    // The editor gets id and name pairs for all playlists, not only the filtered ones. Saving
    // passes the result to onSaveSmart and then clears editingSmart, which closes the editor.
    editingSmart.value?.let { smart ->
        SmartPlaylistEditorPrompt(smart, playlists.map { it.id to it.name }, onSave = { onSaveSmart(it); editingSmart.value = null }, onDismiss = { editingSmart.value = null })
    }
    // Confirm hands the name to onCreate and then clears creating.
    if (creating) {
        TextInputDialog("New Playlist", "Create", "", onConfirm = { onCreate(it); creating = false }, onDismiss = { creating = false })
    }
}

/** Picks the playlist to add [what] to: the editable [playlists], or a new one by name. */
@Composable
fun PlaylistPickerDialog(
    what: String,
    playlists: List<Playlist>,
    onPick: (Playlist) -> Unit,
    onNew: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = DesktopThemeColors.colors
    // While naming is set, the name dialog replaces the list dialog.
    var naming by remember { mutableStateOf(false) }
    if (naming) {
        // The name field starts out holding what. Dismissing it only clears naming, which brings
        // the playlist list back.
        TextInputDialog("New Playlist", "Create", what, onConfirm = { onNew(it) }, onDismiss = { naming = false })
        // Returning early keeps the AlertDialog out of composition while the name dialog is up.
        return
    }
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add \"$what\" to a playlist", style = AppTypography.titleMedium, color = colors.textPrimary) },
        text = {
            LazyColumn {
                // A readonly value that is null counts as editable, so only playlists marked
                // readonly true are left out.
                itemsIndexed(playlists.filter { it.readonly != true }) { _, playlist ->
                    Text(playlist.name, color = colors.textPrimary, style = AppTypography.bodyMedium,
                        modifier = Modifier.fillMaxWidth().tileClickable { onPick(playlist) }.padding(vertical = 6.dp))
                }
            }
        },
        containerColor = colors.elevated.compositeOver(colors.canvasOpaque),
        dismissButton = { primaryButton("Cancel", onDismiss, primary = false) },
        confirmButton = { primaryButton("New Playlist…", { naming = true }) },
    )
}

/** A smart playlist's tile in the Playlists grid: a square card that [content] fills. */
@Composable
fun TileContainer(content: @Composable () -> Unit) {
    // The tile is sized to the same side the grid uses as its minimum column width, so smart tiles
    // line up with the other cells.
    Box(Modifier.size(homeCoverSide(Dimens.AlbumArtSize)).clip(RoundedCornerShape(AppShapes.medium)).background(DesktopThemeColors.colors.elevated)) { content() }
}

/** The tile's face: the SMART badge over [title]; a click runs [onClick]. */
@Composable
fun showActionButton(title: String, onClick: () -> Unit) {
    // The face fills the tile and is clickable over its whole area. Badge and title are centred
    // both ways with small spacing between them.
    Column(Modifier.fillMaxSize().tileClickable(onClick).padding(Dimens.small), Arrangement.spacedBy(Dimens.small, Alignment.CenterVertically), Alignment.CenterHorizontally) {
        SmartBadge()
        // Long smart playlist names are cut to two lines with an ellipsis.
        Text(title, color = DesktopThemeColors.colors.textPrimary, style = AppTypography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}
