/*
 * Builds the sync screen for one connected player. Without an api it only shows a sign-in hint.
 * Otherwise it keeps per-device state: the sync config read from the player, the current selection
 * and the artist, album and playlist lists fetched from the server. Each selection change updates
 * local state first and then launches a save on the IO dispatcher, serialized by saveLock. Syncing
 * takes two steps. The Sync button builds a plan into preview, and a ConfirmDialog shows its
 * counts, with stronger wording when tracks would be deleted. Only confirming calls engine.sync.
 * Engine messages and sync failures reach the user through dialogMessage.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.AlbumSortType
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.rockbox.EvidenceSearch
import app.renlevo.desktop.rockbox.IpodPlaylistImporter
import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxOwnership
import app.renlevo.desktop.rockbox.RockboxSyncActivity
import app.renlevo.desktop.rockbox.RockboxSyncConfig
import app.renlevo.desktop.rockbox.RockboxSyncManager
import app.renlevo.desktop.rockbox.RockboxSyncSelection
import app.renlevo.desktop.rockbox.SyncPreview
import app.renlevo.desktop.rockbox.RockboxSyncer
import app.renlevo.desktop.rockbox.readSyncConfig
import app.renlevo.desktop.rockbox.saveSelection
import app.renlevo.desktop.rockbox.isIdle
import app.renlevo.desktop.rockbox.message
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.primaryButton
import app.renlevo.desktop.DesktopTheme
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.desktopClickable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private val outputFormats = listOf("raw", "mp3", "aac", "opus", "ogg")

private val bitrates = listOf(100, 150, 200, 300)

private val pickerHeight = 300.dp

/**
 * Sync panel for a connected Rockbox player: scope choices, library lists with search,
 * the sync action with its confirmation, and the one-way playlist import.
 */
@Composable
fun RockboxSyncView(
    device: RockboxDevice,
    api: SubsonicApi?,
    engine: RockboxSyncManager,
    serverUrl: String?,
    serverUsername: String?,
    password: String?,
    settings: DesktopSettings,
    onEvent: (RockboxSyncActivity?) -> Unit = {},
    extraScopes: List<String> = emptyList(),
) {
    val colors = DesktopTheme.colors
    val scope = rememberCoroutineScope()

    // api is a parameter, so after this check it is smart-cast to non-null for the rest of the
    // function, including every lambda below that calls it.
    if (api == null) {
        Box(Modifier.fillMaxSize().padding(Dimens.pagePadding), contentAlignment = Alignment.Center) {
            Text("Sign in to your music server to sync.", color = colors.textTertiary, style = AppTypography.body)
        }
        return
    }

    // State keyed on device resets to its defaults when a different player is passed in.
    var config by remember(device) { mutableStateOf<RockboxSyncConfig?>(null) }
    var selection by remember(device) { mutableStateOf(RockboxSyncSelection()) }
    // Saves to the player run one at a time, and each writes the latest selection.
    val saveLock = remember(device) { Mutex() }
    // Each entry is an id paired with a display name. A list stays empty if its fetch fails.
    var artists by remember(device) { mutableStateOf(emptyList<Pair<String, String>>()) }
    var albums by remember(device) { mutableStateOf(emptyList<Pair<String, String>>()) }
    var playlists by remember(device) { mutableStateOf(emptyList<Pair<String, String>>()) }

    var tab by remember(device) { mutableStateOf(SyncProfile.ARTISTS) }
    // query has no key, so the search text survives a device change while tab falls back to
    // ARTISTS.
    var query by remember { mutableStateOf("") }
    var busy by remember(device) { mutableStateOf(false) }

    var error by remember(device) { mutableStateOf<String?>(null) }
    var lastActivity by remember(device) { mutableStateOf<RockboxSyncActivity?>(null) }
    var preview by remember(device) { mutableStateOf<SyncPreview?>(null) }
    var dialogMessage by remember(device) { mutableStateOf<String?>(null) }

    // The config is read on the IO dispatcher before the server lists are fetched. The three
    // fetches then run one after another. Each is wrapped in runCatching, so one failure leaves
    // only that list empty and does not stop the others.
    LaunchedEffect(device) {
        withContext(Dispatchers.IO) {
            val loaded = device.readSyncConfig()
            config = loaded
            // A saved selection on the player replaces the default. If there is no config or it
            // has no selection, the default stays.
            loaded?.selection?.let { selection = it }
        }
        runCatching { api.getArtists() }.onSuccess { artists = it.map { a -> a.id to a.name } }
        runCatching { api.getAlbumList(AlbumSortType.ALPHABETICAL_BY_NAME, 500) }
            .onSuccess { albums = it.map { a -> a.id to a.name } }
        runCatching { api.fetchPlaylists() }
            .onSuccess { playlists = it.map { p -> p.id to p.name } }
    }

    var evidence by remember(device) { mutableStateOf<EvidenceSearch.Evidence?>(null) }
    // Looks for evidence of an earlier sync whenever the player or the server identity changes.
    LaunchedEffect(device, config?.serverURL, config?.serverUsername, serverUrl, serverUsername, extraScopes) {
        // Clearing first means evidence from a previous player or server never stays on screen,
        // whether the new search runs or the effect returns early.
        evidence = null
        val cfg = config ?: return@LaunchedEffect
        // The evidence search runs only when mismatchReason gives a non-null value, that is, when
        // the player's record and the current server identity disagree.
        RockboxOwnership.mismatchReason(cfg, serverUrl, serverUsername, extraScopes) ?: return@LaunchedEffect
        evidence = EvidenceSearch.cache.evaluate(device, api, serverUrl, serverUsername)
    }

    // The engine state may be null, so every read below goes through safe calls.
    val engineState by engine.state.collectAsState()
    val engineMessage = engineState?.message
    // Keyed on the message text, so each new message opens the dialog once. If the same message
    // arrives again after the dialog was closed, the key does not change and the dialog stays
    // closed.
    LaunchedEffect(engineMessage) {
        engineState?.message?.let { dialogMessage = it }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Dimens.pagePadding),
        verticalArrangement = Arrangement.spacedBy(Dimens.spacingLg),
    ) {
        // Both info boxes appear only when the player has a sync config.
        config?.let { cfg ->
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(colors.accentStart.copy(alpha = 0.08f))
                    .border(1.dp, colors.accentStart.copy(alpha = 0.25f), RoundedCornerShape(8.dp)).padding(10.dp)
            ) {
                Text("This player", color = colors.textSecondary, style = AppTypography.caption)
                Text(configSummary(cfg), color = colors.textPrimary, style = AppTypography.body)
            }
            // A non-null description means existing content doesn't match the current server, and
            // the warning box is shown.
            val stale = describeExistingContent(cfg, serverUrl, serverUsername, extraScopes, evidence)
            if (stale != null) {
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(colors.statusWarn.copy(alpha = 0.1f))
                        .border(1.dp, colors.statusWarn.copy(alpha = 0.35f), RoundedCornerShape(8.dp)).padding(10.dp)
                ) {
                    Text("This player was synced from a different server", color = colors.textPrimary, style = AppTypography.subtitle)
                    Text(stale, color = colors.textSecondary, style = AppTypography.caption)
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The click updates the screen at once. The write to the player happens afterwards on
            // the IO dispatcher, once saveLock is free.
            RadioButton(
                selected = selection.entireLibrary,
                onClick = {
                    val updated = selection.copy(entireLibrary = true)
                    selection = updated
                    scope.launch(Dispatchers.IO) { saveLock.withLock { device.saveSelection(selection) } }
                },
                colors = RadioButtonDefaults.colors(selectedColor = colors.accentStart),
            )
            Text("Entire library", color = colors.textPrimary, style = AppTypography.body)
            Box(Modifier.size(Dimens.spacingLg))
            RadioButton(
                selected = !selection.entireLibrary,
                onClick = {
                    val updated = selection.copy(entireLibrary = false)
                    selection = updated
                    scope.launch(Dispatchers.IO) { saveLock.withLock { device.saveSelection(selection) } }
                },
                colors = RadioButtonDefaults.colors(selectedColor = colors.accentStart),
            )
            Text("Selected", color = colors.textPrimary, style = AppTypography.body)
        }

        // With the entire library chosen, the tabs, search field and pick list are hidden.
        if (selection.entireLibrary) {
            Text("Includes all your server playlists.", color = colors.textSecondary, style = AppTypography.caption)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSm)) {
                // Switching tabs also clears the search text, so a filter typed for one kind of
                // item does not carry over to the next.
                SyncProfile.entries.forEach { p ->
                    val on = p == tab
                    Text(
                        p.label,
                        Modifier.clip(RoundedCornerShape(6.dp)).background(if (on) colors.surfaceSelected else colors.inputBackground)
                            .desktopClickable { tab = p; query = "" }.padding(horizontal = Dimens.spacingSm, vertical = 4.dp),
                        color = if (on) colors.textPrimary else colors.textTertiary,
                        style = AppTypography.caption,
                    )
                }
            }
            FilterField(value = query, onValueChange = { query = it }, placeholder = "Search", modifier = Modifier.fillMaxWidth())
            // This when has no else branch, so SyncProfile must stay limited to these three
            // entries. A new entry needs a branch here and in the selectedIds when below.
            val items = when (tab) {
                SyncProfile.ARTISTS -> artists
                SyncProfile.ALBUMS -> albums
                SyncProfile.PLAYLISTS -> playlists
            }
            val filtered = filterByName(items, query)
            // The checked ids come from the same tab as the listed items, so each check mark
            // refers to the same kind of item.
            val selectedIds = when (tab) {
                SyncProfile.ARTISTS -> selection.artistIDs
                SyncProfile.ALBUMS -> selection.albumIDs
                SyncProfile.PLAYLISTS -> selection.playlistIDs
            }
            // The toggled id comes from the filtered list, and toggleSelection receives the
            // current tab to know which id set to change.
            RockboxScopePickList(filtered, selectedIds, { id ->
                val updated = toggleSelection(selection, tab, id)
                selection = updated
                scope.launch(Dispatchers.IO) { saveLock.withLock { device.saveSelection(selection) } }
            })
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(
                checked = selection.removeOutOfScope,
                onCheckedChange = {
                    val updated = selection.copy(removeOutOfScope = it)
                    selection = updated
                    scope.launch(Dispatchers.IO) { saveLock.withLock { device.saveSelection(selection) } }
                },
                colors = SwitchDefaults.colors(checkedTrackColor = colors.accentStart),
            )
            Box(Modifier.size(Dimens.spacingSm))
            Text("Remove items no longer selected from the iPod", color = colors.textPrimary, style = AppTypography.body)
        }
        // Warns only when removal is switched on and the player has no sync record.
        if (selection.removeOutOfScope && config == null) {
            Text(
                "RenleVo has no sync record on this player. Nothing is deleted without a second confirmation.",
                color = colors.statusWarn,
                style = AppTypography.caption,
            )
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            val label = if (busy) "Preparing…" else "Sync"
            // canSync is true when the engine has no state yet or reports idle. For example, a
            // null engineState gives null != false, which is true. The button turns off only while
            // busy or when isIdle is false.
            val canSync = !busy && engineState?.isIdle != false
            primaryButton(label, onClick = {
                scope.launch {
                    // busy disables the button and changes its label. It is reset below after both
                    // success and failure, because runCatching catches the error.
                    busy = true
                    error = null
                    runCatching {
                        withContext(Dispatchers.IO) {
                            // The plan is built on the IO dispatcher. Its progress callback
                            // updates the activity line and forwards each activity to onEvent.
                            RockboxSyncer.buildSyncPlan(selection, api, device, sendSettings(settings)) { activity ->
                                lastActivity = activity
                                onEvent(activity)
                            }
                        }
                    }.onSuccess { preview = it }.onFailure { t ->
                        lastActivity = null
                        // On failure, the caller's activity is cleared by sending null.
                        onEvent(null)
                        // The shown reason falls back from the exception message to its class name
                        // to the word error. For example, an IllegalStateException with no message
                        // shows as IllegalStateException.
                        error = "Could not prepare this sync: ${t.message ?: t::class.simpleName ?: "error"}"
                    }
                    busy = false
                }
            }, enabled = canSync)
        }
        lastActivity?.let { Text(it.describe(), color = colors.textSecondary, style = AppTypography.caption) }
        error?.let { Text(it, color = colors.textSecondary, style = AppTypography.caption) }

        // One importer is kept per player. Its state flow drives the progress text below.
        val importer = remember(device) { IpodPlaylistImporter() }
        val importProgress by importer.state.collectAsState()
        Column(verticalArrangement = Arrangement.spacedBy(Dimens.spacingXs)) {
            Text("Playlists made on this iPod", color = colors.textPrimary, style = AppTypography.subtitle)
            Text(
                "Copies the playlists in the player's Playlists folder to your Navidrome, one way. Playlists imported before are updated; your other server playlists are never overwritten.",
                color = colors.textSecondary,
                style = AppTypography.caption,
            )
            Row {
                // The button stays disabled while an import is running.
                primaryButton("Sync Playlists (Copy to Navidrome)", onClick = {
                    scope.launch { importer.importPlaylists(device, api) }
                }, enabled = !importer.isInProgress)
            }
            // While running, the text shows the current name and a count, such as Copying Mix…
            // 3/10. Once finished, it shows the summary followed by each result line.
            importProgress?.let { prog ->
                val text = if (prog.finished) prog.summary else "Copying ${prog.currentName}… ${prog.processed}/${prog.total}"
                Text(text, color = colors.textSecondary, style = AppTypography.caption)
                if (prog.finished) {
                    prog.lines.forEach { line ->
                        Text(line, color = colors.textTertiary, style = AppTypography.caption)
                    }
                }
            }
        }
    }

    // A built plan in preview opens the confirmation. Clearing preview closes it.
    preview?.let { plan ->
        val summary = plan.summary
        // Any planned removal switches to the delete-specific dialog, which states the number of
        // tracks to delete before the other counts.
        if (summary.removeCount > 0) {
            val title = "Delete ${summary.removeCount} tracks from this player?"
            val message = buildString {
                append("${summary.removeCount} tracks on this player are no longer in your ")
                append("selected scope and will be DELETED from it.\n\n")
                append("Only tracks RenleVo put there are removed. Anything else on ")
                append("the device is left alone.\n\n")
                append("Also: +${summary.addCount} added, ~${summary.reEncodeCount} re-encoded, ")
                append("${summary.skipCount} unchanged.")
            }
            // preview is cleared before the sync starts, so the dialog closes immediately. The
            // plan is kept through the captured plan value. A failed sync shows its message in the
            // dialog below.
            ConfirmDialog(title, message, "Delete and Sync", onConfirm = {
                preview = null
                scope.launch {
                    runCatching {
                        engine.sync(device, api, plan, selection, serverUrl, serverUsername, sendSettings(settings)) { activity ->
                            lastActivity = activity
                            onEvent(activity)
                        }
                    }.onFailure { dialogMessage = it.message }
                }
            }, onDismiss = { preview = null })
        } else {
            val message = buildString {
                append("+${summary.addCount} add, ~${summary.reEncodeCount} re-encode, ")
                append("-${summary.removeCount} remove, ${summary.skipCount} unchanged.")
                // When scopeComplete is false, the dialog adds a note that removals are skipped
                // for this sync.
                if (!plan.scopeComplete) {
                    append("\n\nSome library data could not be loaded, so removals are skipped this sync.")
                }
            }
            // Confirming works as in the delete dialog: close first, then run engine.sync, and
            // turn any failure into a dialog message.
            ConfirmDialog("Sync", message, "Sync", onConfirm = {
                preview = null
                scope.launch {
                    runCatching {
                        engine.sync(device, api, plan, selection, serverUrl, serverUsername, sendSettings(settings)) { activity ->
                            lastActivity = activity
                            onEvent(activity)
                        }
                    }.onFailure { dialogMessage = it.message }
                }
            }, onDismiss = { preview = null })
        }
    }

    // Both the Close button and dismissing clear the message, which hides this dialog.
    dialogMessage?.let { message ->
        ConfirmDialog("Sync", message, "Close", onConfirm = { dialogMessage = null }, onDismiss = { dialogMessage = null })
    }
}
