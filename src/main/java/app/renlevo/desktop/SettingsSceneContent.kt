/*
 * Builds the content of three sidebar tabs (settings, listening stats and downloads) and a few
 * helpers that turn a user action into a status message. SettingsSceneContent picks the scene for
 * the destination. In Settings, SettingsJobRow adds controls under each row by matching its screen
 * and label. The rows share one remembered `sheet` string with AboutSheets: a row writes a key
 * into it, and AboutSheets opens the matching dialog and sets it back to null on close. Most
 * controls write settings the same way, by launching `vm.settingsStore.update` with a
 * copy-transform in a coroutine from rememberCoroutineScope, and they redraw when
 * `settingsStore.state` emits.
 */
package app.renlevo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.settings.SettingsScreen
import app.renlevo.desktop.scenes.ListeningStatsScene
import app.renlevo.desktop.scenes.SettingsScene
import app.renlevo.desktop.scenes.TimeMachineDialog
import app.renlevo.desktop.scenes.TimeRange
import app.renlevo.desktop.scenes.equalizerPointerInput
import app.renlevo.desktop.tui.ListeningReport
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.launch

/** The sidebar tabs whose scenes [SettingsSceneContent] shows. */
internal val SettingsSceneTabs = setOf(NavDestination.SETTINGS, NavDestination.LISTENING_STATS, NavDestination.DOWNLOADS)

/** The scene of the sidebar tab [destination]: Settings, Listening Stats, Downloads; [open] opens a library page over it. */
@Composable
internal fun SettingsSceneContent(vm: DesktopViewModel, destination: NavDestination, open: (LibraryRoute) -> Unit = {}) {
    // Any destination outside the three tabs falls to the empty else branch and draws nothing.
    when (destination) {
        NavDestination.SETTINGS -> Box {
            // This holds the key of the open sheet. It is remembered inside the SETTINGS branch,
            // so leaving the tab drops it and closes any open sheet.
            val sheet = remember { mutableStateOf<String?>(null) }
            // SettingsScene calls this lambda for each row it draws. SettingsJobRow then decides
            // from the screen and label what, if anything, goes under the row.
            SettingsScene(vm) { screen, label -> SettingsJobRow(vm, screen, label, sheet) }
            // The alert host sits in the same Box as the scene, so its alerts draw over the
            // settings list instead of pushing it down.
            app.renlevo.desktop.scenes.SettingsBackupAlertHost(vm.backups)
            // AboutSheets comes last in the Box, so its sheets draw above both the scene and the
            // backup alert.
            AboutSheets(vm, sheet)
        }
        // The stats and downloads scenes each keep their own remembered state. Switching tabs
        // disposes that state.
        NavDestination.LISTENING_STATS -> ListeningStatsContent(vm)
        NavDestination.DOWNLOADS -> DownloadsContent(vm, open)
        else -> {}
    }
}

/**
 * Downloads: the downloaded songs ([DownloadsScene][app.renlevo.desktop.scenes.DownloadsScene]: all, by album, artist or
 * playlist; they play from disk), what is downloading and waiting, the batch in progress with its history
 * ([DownloadInProgressScene][app.renlevo.desktop.scenes.DownloadInProgressScene], opened by In Progress or the floating
 * progress button), removing one, and the Offline Mode switch.
 */
@Composable
private fun DownloadsContent(vm: DesktopViewModel, open: (LibraryRoute) -> Unit) {
    // Each `collectAsState` below subscribes for as long as this composable stays in the
    // composition. An emission on any one of these flows recomposes the whole downloads content.
    val colors = DesktopThemeColors.colors
    // Deleting downloads and writing settings run in this scope, so that work is cancelled when
    // the Downloads tab leaves the composition.
    val scope = rememberCoroutineScope()
    val downloads = vm.downloads
    val records by downloads.records.collectAsState()
    val loading by downloads.loading.collectAsState()
    val loadError by downloads.loadError.collectAsState()
    // `downloading` and `queued` are maps. The in-progress scene uses their sizes and the queued
    // keys, and the grid's strip uses their values as the names to show.
    val downloading by downloads.downloadingTitles.collectAsState()
    val queued by downloads.queuedTitles.collectAsState()
    val paused by downloads.pausedState.collectAsState()
    val speed by downloads.speed.collectAsState()
    val progress by downloads.progress.collectAsState()
    val batches by downloads.batches.collectAsState()
    val pausedBatches by downloads.pausedBatches.collectAsState()
    val history by downloads.eventLog.entries.collectAsState()
    // `settings` supplies `offlineOnly` for the switch and `downloadsGrouping` for the grouping
    // lookup below. That lookup matches the stored string against LibraryFilter entry names, so a
    // stored name that matches no entry falls back to ALL.
    val settings by vm.settingsStore.state.collectAsState()
    val playlists by vm.playlists.collectAsState()
    // Group by: the settings' Downloads grouping (`downloadsGrouping`), set through SetDownloadsGroupingAction.
    val filter = app.renlevo.desktop.scenes.LibraryFilter.entries.firstOrNull { it.name == settings.downloadsGrouping } ?: app.renlevo.desktop.scenes.LibraryFilter.ALL
    // This flag switches between the downloaded grid and the in-progress scene. It lives only in
    // this composition, so coming back to the tab always shows the grid first.
    var inProgress by remember { mutableStateOf(false) }
    // The album, artist or playlist whose own page is open (a tile's Open), over the downloads.
    var openSection by remember { mutableStateOf<app.renlevo.desktop.scenes.DownloadsSection?>(null) }
    // Keyed on Unit, so the download index is refreshed once each time this content enters the
    // composition, not on every recomposition.
    androidx.compose.runtime.LaunchedEffect(Unit) { vm.refreshDownloads() }
    // `getAllPlaylists` is a plain call, not a flow. Bumping this counter after a playlist is
    // removed is what makes the remember below read the offline playlists again.
    var playlistChanges by remember { mutableStateOf(0) }
    // The result maps a playlist id to the ids of its tracks. It is read again when the download
    // records change or when the counter is bumped.
    val playlistTracks = remember(records, playlistChanges) { vm.offlinePlaylists.getAllPlaylists() }
    // This turns each record into a DownloadedItem, adding the playlists that hold its track. For
    // example, with {p1: [t1, t2], p2: [t2]}, t2 gets ids [p1, p2] and t1 gets [p1]. A record with
    // a non-null `missingOnServerSince` is flagged as missing on the server.
    val items = remember(records, playlistTracks, playlists) {
        // Names come from the server playlists flow. An offline playlist id that is not in that
        // flow still appears in an item's ids, but it gets no name.
        val names = playlists.associate { it.id to it.name }
        // For each record, every offline playlist is scanned, so the cost grows with the number of
        // records times the number of playlists.
        records.map { r ->
            val ids = playlistTracks.filterValues { r.trackId in it }.keys.toList()
            app.renlevo.desktop.scenes.DownloadedItem(r.trackId, r.title, r.artist, r.album, r.albumId, r.artistId, r.albumArtist, r.albumArtistId,
                r.coverArtId, r.duration, r.sizeBytes, r.downloadedAtMs, ids, names.filterKeys { it in ids }, r.missingOnServerSince != null,
                r.year, r.trackNumber, r.discNumber)
        }
    }
    // This maps items back to playable tracks by looking up each item's record by track id. Items
    // whose record is gone are dropped, so the result can be shorter than the input. onPlay below
    // sorts by download time, newest first, and looks up the clicked id; `coerceAtLeast(0)` turns
    // a missing id (-1) into starting at the first track.
    val tracksOf = { list: List<app.renlevo.desktop.scenes.DownloadedItem> ->
        list.mapNotNull { item -> records.firstOrNull { it.trackId == item.id }?.let(app.renlevo.desktop.data.DownloadMapper::toTrack) }
    }
    // All deletions in the list run one after another in a single coroutine. If `deleteDownload`
    // throws, the items after it are not deleted. The trailing Unit lets the lambda fit callbacks
    // that expect no result.
    val remove = { list: List<app.renlevo.desktop.scenes.DownloadedItem> -> scope.launch { list.forEach { downloads.deleteDownload(it.id) } }; Unit }
    // One artwork lambda is shared by the in-progress scene, the collection page and the grid.
    val artwork: @Composable (String?, Modifier) -> Unit = { id, modifier -> ServerCover(vm, id, modifier) }
    // A Box is used so that the floating progress button can draw over the Column.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // This header row holds the title, the toggle for the in-progress view and the Offline
            // Mode switch, padded on every side but the bottom.
            Row(Modifier.padding(start = Dimens.pagePadding, top = Dimens.pagePadding, end = Dimens.pagePadding), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                Text("Downloads", color = colors.textPrimary, style = AppTypography.headline, modifier = Modifier.weight(1f))
                // Because `+` binds only to the else branch, the count is added only to "In
                // Progress". With 3 completed, 1 failed and 10 in total, it reads "In Progress (4
                // of 10)". While in progress, the text reads "Downloaded" with no count, and with
                // no progress there is no suffix.
                Text(if (inProgress) "Downloaded" else "In Progress" + (progress?.let { " (${it.completed + it.failed} of ${it.total})" } ?: ""),
                    color = colors.accentSolid, style = AppTypography.body, modifier = Modifier.tileClickable { inProgress = !inProgress }.padding(end = Dimens.medium))
                Text("Offline Mode", color = colors.textSecondary, style = AppTypography.body, modifier = Modifier.padding(end = Dimens.small))
                // Offline Mode writes `offlineOnly` through the settings store. The switch then
                // follows the stored value when the store emits again.
                Switch(settings.offlineOnly, { on -> scope.launch { vm.settingsStore.update { it.copy(offlineOnly = on) } } })
            }
            // The in-progress scene wins first. Otherwise an open section shows its collection
            // page, and only when no section is open does the elvis reach the grid. Selected
            // tracks are downloaded in `vm.scope`, not in this composable's scope, so a started
            // download outlives leaving the tab. A section with no `opensTo` opens as an album,
            // and its kind name must match a CollectionType entry for `valueOf`.
            if (inProgress) app.renlevo.desktop.scenes.DownloadInProgressScene(
                batch = progress, rate = speed, streams = downloading.size, queued = queued.size, paused = paused, upNext = batches,
                history = history, queuedIds = queued.keys, onTogglePause = { if (paused) downloads.resume() else downloads.pause() },
                onStop = { downloads.cancelAll() }, onRetry = { downloads.unregisterQueuedBatch(it) }, selected = pausedBatches,
                onUpdate = { id -> if (id in pausedBatches) downloads.resumeQueuedBatch(id) else downloads.pauseQueuedBatch(id) },
                onClearHistory = { downloads.eventLog.clear() },
                onSelectionChanged = { tracks, _ -> vm.scope.launch { downloads.downloadTracks(tracks) } },
                onOpenTrack = { inProgress = false }, coverArt = artwork, title = "Downloads",
            ) else openSection?.let { section ->
                app.renlevo.desktop.scenes.DownloadedCollectionScene(
                    collectionType = app.renlevo.desktop.scenes.CollectionType.valueOf(section.opensTo?.kind?.name ?: "ALBUM"),
                    tracks = tracksOf(section.items), currentTrackId = vm.player.state.collectAsState().value.currentTrack?.id,
                    onPlayFrom = { list, index -> vm.playTracks(list, index) }, onShuffle = { vm.playTracks(it.shuffled()) },
                    onBack = { openSection = null }, artworkContent = artwork,
                    onTrackPlayNext = { vm.queueNext(listOf(it)) }, onTrackAddToQueue = { vm.enqueueTracks(listOf(it)) },
                    onTrackRemoveDownload = { track -> scope.launch { downloads.deleteDownload(track.id) } },
                    playlistName = section.title, sortOrder = app.renlevo.android.model.SortOrder.DEFAULT,
                )
            } ?: app.renlevo.desktop.scenes.DownloadsScene(
                items = items, libraryFilter = filter, onFilterSelected = { scope.launch { SetDownloadsGroupingAction(vm, it)(this) } }, loading = loading && records.isEmpty(),
                error = loadError, onRetry = { scope.launch { vm.refreshDownloads() } },
                onPlay = { item -> val tracks = tracksOf(items.sortedByDescending { it.downloadedAtMillis }); vm.playTracks(tracks, tracks.indexOfFirst { it.id == item.id }.coerceAtLeast(0)) },
                onRemoveDownload = { remove(listOf(it)) },
                onPlayNext = { vm.queueNext(tracksOf(listOf(it))) }, onAddToQueue = { vm.enqueueTracks(tracksOf(listOf(it))) },
                onShowAlbum = { item -> open(LibraryRoute.AlbumD(app.renlevo.desktop.scenes.DownloadGrouper.buildAlbum(item.albumId.orEmpty(), items.filter { it.albumId == item.albumId }))) },
                onOpenArtist = { id -> open(LibraryRoute.ArtistD(app.renlevo.android.model.Artist(id, items.firstOrNull { it.albumArtistId == id || it.artistId == id }?.let { it.albumArtist ?: it.artist }.orEmpty()))) },
                unavailableReason = if (downloads.isAudioRootAvailable) null else "The download folder can't be reached.",
                // The strip lists what is downloading now and, while paused, says so; its toggle pauses and resumes.
                queuedNames = downloading.values.toList(), upNext = queued.values.toList(), downloadingNow = paused,
                onCancelDownload = { if (paused) downloads.resume() else downloads.pause() }, currentSpeed = speed,
                playlistsByName = playlistTracks, artwork = artwork, onOpenCollection = { openSection = it },
                // The grids take these by position: play, shuffle, remove (a playlist's tracks that no other playlist holds).
                onPlayAll = { vm.playTracks(tracksOf(it)) }, onPlayAllNext = { vm.playTracks(tracksOf(it).shuffled()) },
                onAddAllToQueue = { remove(it) },
                onPlayPlaylist = { id, list -> vm.offlinePlaylists.removeFromPlaylist(id); playlistChanges++; val kept = vm.offlinePlaylists.getAllPlaylists().values.flatten().toSet(); remove(list.filter { it.id !in kept }) },
            )
        }
        // The button shows only over the grid or a collection page, and clicking it opens the
        // in-progress scene.
        if (!inProgress) app.renlevo.desktop.scenes.FloatingBatchProgressButton(progress, onClick = { inProgress = true })
    }
}

/**
 * The actions under a settings row: the Last.fm and ListenBrainz accounts, library sync, the listening-history import, the offline library
 * mirror, settings backup and restore, the equalizer, and the About page's version, What's New,
 * acknowledgements and keyboard shortcuts ([sheet] names the sheet [AboutSheets] opens).
 */
@Composable
private fun SettingsJobRow(vm: DesktopViewModel, screen: SettingsScreen, label: String, sheet: androidx.compose.runtime.MutableState<String?>) {
    // These checks are separate `if`s, not an else-if chain. Every matching branch draws, so one
    // row can get more than one control; for example, the APPEARANCE "Song menu" row also goes
    // through AppearanceRow.
    if (screen == SettingsScreen.EQUALIZER && label == "Equalizer") EqualizerPanel(vm)
    // Saved Servers gets every label of its screen and handles the labels itself.
    if (screen == SettingsScreen.SAVED_SERVERS) SavedServersRow(vm, label, sheet)
    if (screen == SettingsScreen.SERVER && label == "Import client certificate") ClientCertificateRow(vm)
    if (screen == SettingsScreen.SIDEBAR && label == "Pinned Tags") PinnedTagsSettings(vm)
    if (screen == SettingsScreen.SIDEBAR && label == "Sidebar") SidebarTabsRow(vm)
    if (screen == SettingsScreen.NOW_PLAYING && label == "Player Buttons") PlayerButtonsRow(vm)
    // `&&` binds tighter than `||`, so this matches either SERVER with "Libraries" or APPEARANCE
    // with "Edit Quick Play…". Libraries opens the "Libraries" sheet, while Quick Play sets
    // `quickPlayEditorOpen`, which AboutSheets watches.
    if (screen == SettingsScreen.SERVER && label == "Libraries" || screen == SettingsScreen.APPEARANCE && label == "Edit Quick Play…") Text(
        if (label == "Libraries") "Choose Libraries…" else "Edit the Quick Play tiles…", color = DesktopThemeColors.colors.accentSolid, style = AppTypography.body,
        modifier = Modifier.tileClickable { if (label == "Libraries") sheet.value = label else vm.quickPlayEditorOpen.value = true })
    if (screen == SettingsScreen.PLAYBACK && label == "Audio output") KeepAwakeRow(vm)
    if (screen == SettingsScreen.PLAYBACK && label == "Listen Together") app.renlevo.desktop.scenes.ListenTogetherSettingsRows()
    // The collect and the scope here are called only for this row. Each row's screen and label
    // stay the same for a given call site, so the conditional composable calls stay stable.
    if (screen == SettingsScreen.APPEARANCE && label == "Lyrics and queue panel") {
        val style = vm.settingsStore.state.collectAsState().value.rightPanelStyle
        val scope = rememberCoroutineScope()
        // The picker's choice is written into `rightPanelStyle` with a copy, which keeps every
        // other setting.
        app.renlevo.desktop.scenes.RightPanelStylePicker(style, { picked -> scope.launch { vm.settingsStore.update { it.copy(rightPanelStyle = picked) } } })
    }
    if (screen == SettingsScreen.APPEARANCE && label == "Song menu") Text("Edit the song menu…", color = DesktopThemeColors.colors.accentSolid,
        style = AppTypography.body, modifier = Modifier.tileClickable { sheet.value = label })
    if (screen == SettingsScreen.DOWNLOADS && label == "Download folder") DownloadFolderRow(vm)
    // AppearanceRow and RockboxSettingRow get every label of their screen and ignore the labels
    // they don't handle.
    if (screen == SettingsScreen.APPEARANCE) AppearanceRow(vm, label)
    if (screen == SettingsScreen.ROCKBOX) RockboxSettingRow(vm, label)
    // The flag is true for the Last.fm screen and false for ListenBrainz, so one row composable
    // serves both accounts.
    if (screen == SettingsScreen.LAST_FM && label == "Last.fm" || screen == SettingsScreen.LISTEN_BRAINZ && label == "ListenBrainz") SetupAccountRow(vm, lastFm = screen == SettingsScreen.LAST_FM)
    // Everything below serves only LIBRARY_DATA and ABOUT. Other screens return here, after their
    // controls above have already been drawn.
    if (screen != SettingsScreen.LIBRARY_DATA && screen != SettingsScreen.ABOUT) return
    val colors = DesktopThemeColors.colors
    val scope = rememberCoroutineScope()
    val settings by vm.settingsStore.state.collectAsState()
    // `running` is read only by the Offline Library row, which uses it to show progress instead of
    // the check button.
    val running by vm.libraryMirror.running.collectAsState()
    // This helper draws an accent-colored clickable text, used for every action link in the label
    // switch below.
    val action: @Composable (String, () -> Unit) -> Unit = { text, onClick ->
        Text(text, color = colors.accentSolid, style = AppTypography.body, modifier = Modifier.tileClickable(onClick))
    }
    // The label picks the control. A label with no branch here draws nothing under its row.
    when (label) {
        "Library Sync" -> Column {
            // The library mirror: a copy of the library's names on this computer, which the offline Home reads.
            val sync by vm.librarySync.state.collectAsState()
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                Text("Keep a copy of the library on this computer", color = colors.textSecondary, style = AppTypography.body, modifier = Modifier.weight(1f))
                // This switch calls `librarySync.setEnabled` directly instead of going through the
                // settings store, and it follows `sync.isEnabled`.
                Switch(sync.isEnabled, { on -> vm.librarySync.setEnabled(on) })
            }
            // "Sync now" runs both `vm.syncLibrary()` and `librarySync.start()`, in that order.
            action("Sync the library now") { vm.syncLibrary(); vm.librarySync.start() }
            // The plan is worked out from the clock at composition time, so the text changes only
            // when this recomposes, not on a timer. Timestamps become local ISO date-times with
            // nanos cut and 'T' replaced by a space. Because `LocalDateTime.toString` leaves out
            // zero seconds, the length can vary. The cover status is appended after a dot
            // separator only when `coverPlan()` is non-null.
            Text(app.renlevo.android.model.offline.SyncStatusFormatter.syncStatusText(sync.syncPlan(System.currentTimeMillis()), canSync = true) {
                java.time.Instant.ofEpochMilli(it).atZone(java.time.ZoneId.systemDefault()).toLocalDateTime().withNano(0).toString().replace('T', ' ')
            } + (sync.coverPlan()?.let { "  ·  " + app.renlevo.android.model.offline.SyncStatusFormatter.coverStatusText(it) } ?: ""),
                color = colors.textTertiary, style = AppTypography.bodySmall)
        }
        "Import Listening History" -> HistoryImportContent(vm)
        "Version" -> Row {
            Text("RenleVo 1.0.95   ", color = colors.textSecondary, style = AppTypography.body)
            // This sets the same key as the "What's New & Tips" row, so both open the same sheet
            // in AboutSheets.
            action("What's New") { sheet.value = "What's New & Tips" }
        }
        "What's New & Tips", "Acknowledgements", "Keyboard Shortcuts" -> action("Show $label") { sheet.value = label }
        "Run Setup Again" -> action("Start setup") { sheet.value = label }
        "More From Jordan Vale" -> action("Show other apps") { sheet.value = label }
        "Metadata Corrections" -> Column {
            // Corrections are keyed by track id, and each entry gives one row.
            val corrections by vm.metadataCorrectionStore.correctionsFlow.collectAsState()
            // The hint shows only when there are no corrections, so the loop below draws nothing
            // in that case.
            if (corrections.byId.isEmpty()) Text("No corrections yet: Correct Song… in the player bar's More menu corrects the playing song.",
                color = colors.textSecondary, style = AppTypography.bodySmall)
            for (correction in corrections.byId.values) Row {
                // A correction with no display title falls back to showing its track id.
                Text(correction.displayTitle ?: correction.trackId, color = colors.textSecondary, style = AppTypography.body, modifier = Modifier.weight(1f))
                // Removal is by track id and runs in a coroutine. The list updates when
                // `correctionsFlow` emits.
                action("Remove") { scope.launch { vm.metadataCorrectionStore.remove(correction.trackId) } }
            }
        }
        "Export Settings…" -> action("Save a backup file…") {
            // A cancelled chooser returns null, so nothing is exported. The suggested file name
            // comes from `backups.backupFileName()`.
            app.renlevo.desktop.scenes.SettingsFileChooser.chooseExportFile(vm.backups.backupFileName())?.let { vm.backups.exportInBackground(it) }
        }
        "Import Settings…" -> action("Restore from a file…") {
            // A null from the import chooser means nothing was picked, and no restore starts.
            app.renlevo.desktop.scenes.SettingsFileChooser.chooseImportFile()?.let { vm.backups.restoreFrom(it) }
        }
        "Offline Library" -> Column {
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                Text("Download my music", color = colors.textSecondary, style = AppTypography.body, modifier = Modifier.weight(1f))
                // This switch writes `offlineLibraryEnabled` through the settings store with a
                // copy.
                Switch(settings.offlineLibraryEnabled, { on -> scope.launch { vm.settingsStore.update { it.copy(offlineLibraryEnabled = on) } } })
            }
            // While the mirror runs, the progress text replaces the check button. The button shows
            // only when the mirror is idle and enabled.
            if (running) Text("Downloading your library…", color = colors.textSecondary, style = AppTypography.body)
            else if (settings.offlineLibraryEnabled) action("Check for new music now") { vm.libraryMirror.start() }
            // The stored status line shows whenever it is non-null, even with the offline library
            // switched off.
            settings.offlineLibraryStatus?.let { Text(it, color = colors.textTertiary, style = AppTypography.bodySmall) }
        }
    }
}

/** Appearance: the album and artist pages' artwork treatment and the pages' look, with its color intensity. */
@Composable
private fun AppearanceRow(vm: DesktopViewModel, label: String) {
    // The scope lives as long as this row, so a pending save is cancelled if the row leaves the
    // composition.
    val scope = rememberCoroutineScope()
    val settings by vm.settingsStore.state.collectAsState()
    // `save` takes a settings transform and runs it in its own coroutine, so each change is
    // applied to the store's current settings.
    val save: ((app.renlevo.desktop.data.DesktopSettings) -> app.renlevo.desktop.data.DesktopSettings) -> Unit = { change -> scope.launch { vm.settingsStore.update(change) } }
    // Album pages and Artist pages share one chooser but write different fields. Look & Feel
    // writes the look's name as `artworkLookRaw` and the tint strength as a separate field.
    when (label) {
        "Album pages" -> app.renlevo.desktop.scenes.ArtworkTreatmentChooser(settings.artworkTreatment, { shape -> save { it.copy(artworkTreatment = shape) } })
        "Artist pages" -> app.renlevo.desktop.scenes.ArtworkTreatmentChooser(settings.artistPageArtworkTreatment, { shape -> save { it.copy(artistPageArtworkTreatment = shape) } }, pictureWording = true)
        "Look & Feel" -> app.renlevo.desktop.scenes.ArtworkLookChooser(settings.artworkTreatment, settings.artworkLookRaw.orEmpty(), settings.artworkTintStrength,
            { look -> save { it.copy(artworkLookRaw = look.name) } }, { strength -> save { it.copy(artworkTintStrength = strength) } })
        // The cover animations, each with its picture (CoverAnimationArt); the terminal client's cover follows the song-change one.
        "Animate artwork when you swipe" -> settings.library.animateArtworkOnSwipe.let { on ->
            app.renlevo.desktop.scenes.LabeledToggleWithArt({ app.renlevo.desktop.scenes.CoverAnimationArt(app.renlevo.desktop.scenes.TransitionKind.SWIPE) }, label,
                app.renlevo.desktop.scenes.animationDescription(app.renlevo.desktop.scenes.TransitionKind.SWIPE, on), on) { v -> save { it.copy(library = it.library.copy(animateArtworkOnSwipe = v)) } }
        }
        "Animate artwork when the song changes" -> settings.library.animateArtworkOnChange.let { on ->
            app.renlevo.desktop.scenes.LabeledToggleWithArt({ app.renlevo.desktop.scenes.CoverAnimationArt(app.renlevo.desktop.scenes.TransitionKind.CHANGE) }, label,
                app.renlevo.desktop.scenes.animationDescription(app.renlevo.desktop.scenes.TransitionKind.CHANGE, on), on) { v -> save { it.copy(library = it.library.copy(animateArtworkOnChange = v)) } }
        }
    }
}

/** Rockbox: the send settings each sync and automatic sync use (sendSettings), on the rows of their names. */
@Composable
private fun RockboxSettingRow(vm: DesktopViewModel, label: String) {
    // Each picker here writes through `save`, so a choice only shows once the store emits.
    val scope = rememberCoroutineScope()
    val s by vm.settingsStore.state.collectAsState()
    val save: ((app.renlevo.desktop.data.DesktopSettings) -> app.renlevo.desktop.data.DesktopSettings) -> Unit = { change -> scope.launch { vm.settingsStore.update(change) } }
    // Choosing a format also clamps the stored bitrate for that format in the same update, so the
    // two are never saved apart. The Bitrate row is left out when `bitratesFor` gives no options.
    // An art size of 0 reads "None", and Tracks at once offers 1 to 4.
    when (label) {
        "Send Format" -> app.renlevo.desktop.scenes.RockboxPickerRow("", app.renlevo.desktop.scenes.formats, s.rockboxFormat, { app.renlevo.desktop.scenes.formatLabel(it) }) { f ->
            save { it.copy(rockboxFormat = f, rockboxBitrate = app.renlevo.desktop.scenes.clampBitrate(it.rockboxBitrate, f)) } }
        "Bitrate" -> app.renlevo.desktop.scenes.bitratesFor(s.rockboxFormat).takeIf { it.isNotEmpty() }?.let { options ->
            app.renlevo.desktop.scenes.RockboxPickerRow("", options, s.rockboxBitrate, { "$it kbps" }) { b -> save { it.copy(rockboxBitrate = b) } } }
        "Album art size" -> app.renlevo.desktop.scenes.RockboxPickerRow("", app.renlevo.desktop.scenes.artworkSizes, s.rockboxArtSize, { if (it == 0) "None" else "$it px" }) { a ->
            save { it.copy(rockboxArtSize = a) } }
        "On duplicate" -> app.renlevo.desktop.scenes.RockboxPickerRow("", listOf(false, true), s.rockboxOverwriteDuplicates, { if (it) "Overwrite" else "Skip" }) { o ->
            save { it.copy(rockboxOverwriteDuplicates = o) } }
        "Tracks at once" -> app.renlevo.desktop.scenes.RockboxPickerRow("", (1..4).toList(), s.rockboxTracksAtOnce, Int::toString) { n -> save { it.copy(rockboxTracksAtOnce = n) } }
        "Automatic Sync" -> Switch(s.rockboxAutoSync, { on -> save { it.copy(rockboxAutoSync = on) } })
        "Also read the player back to your server first" -> Switch(s.rockboxAutoSyncReadBack, { on -> save { it.copy(rockboxAutoSyncReadBack = on) } })
    }
}

/** Sidebar: the library tabs in their order, each moved up or down and shown or hidden through the writers of the order and the hidden tabs. */
@Composable
private fun SidebarTabsRow(vm: DesktopViewModel) {
    val colors = DesktopThemeColors.colors
    val scope = rememberCoroutineScope()
    val s by vm.settingsStore.state.collectAsState()
    // `shown` is the visible library tabs in sidebar order. Move Up and Move Down use positions in
    // this list, not in the full order.
    val shown = NavigationTabs.visibleTabs(s.sidebarOrder, s.hiddenDestinations).filter { it.section == SidebarSection.LIBRARY }
    val action: @Composable (String, suspend () -> Unit) -> Unit = { text, run ->
        Text(text, color = colors.accentSolid, style = AppTypography.body, modifier = Modifier.padding(end = Dimens.medium).tileClickable { scope.launch { run() } })
    }
    Column {
        // Hidden tabs are listed too, so they can be switched back on.
        for (tab in NavigationTabs.libraryTabs(s.sidebarOrder)) Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            // -1 marks a hidden tab. For example, with visible [A, B, C] and hidden D: A gets only
            // Move Down, C only Move Up, and D shows dimmed with no moves and its switch off.
            val at = shown.indexOf(tab)
            Text(tab.label, color = if (at < 0) colors.textTertiary else colors.textPrimary, style = AppTypography.body, modifier = Modifier.weight(1f))
            if (at > 0) action("Move Up") { SidebarTabMove(vm, at, at - 1).runSuspend() }
            if (at >= 0 && at < shown.lastIndex) action("Move Down") { SidebarTabMove(vm, at, at + 1).runSuspend() }
            // Turning a hidden tab on is always allowed. Turning a shown tab off is allowed only
            // when `canRemoveTab` permits it for the current order and hidden set.
            Switch(at >= 0, { on -> scope.launch { if (on) SidebarTabShow(vm, tab).runSuspend() else SidebarTabHide(vm, tab).runSuspend() } },
                enabled = at < 0 || NavigationTabs.canRemoveTab(tab, s.sidebarOrder, s.hiddenDestinations))
        }
        // "Show All Tabs" appears only while some destination is hidden.
        if (s.hiddenDestinations.isNotEmpty()) action("Show All Tabs") { SidebarTabsShowAll(vm).runSuspend() }
    }
}

/** Player Buttons: the now-playing bar's buttons, each on (✓) or off, in the order they were switched on (barButtonsRaw). */
@Composable
private fun PlayerButtonsRow(vm: DesktopViewModel) {
    val colors = DesktopThemeColors.colors
    val scope = rememberCoroutineScope()
    // The list order is the bar's stored order. The toggle below builds the new storage string
    // from this list.
    val shown = vm.settingsStore.state.collectAsState().value.barButtons.toList()
    Row {
        // Every PlaybackControl entry is listed in enum order, whatever its place on the bar.
        for (control in app.renlevo.android.model.PlayerControls.PlaybackControl.entries) {
            // A control is on when it appears in the stored bar list; the ✓ prefix and accent
            // color mark it.
            val on = control in shown
            Text((if (on) "✓ " else "") + app.renlevo.desktop.scenes.ControlLabels.label(control), color = if (on) colors.accentSolid else colors.textSecondary,
                style = AppTypography.body, modifier = Modifier.padding(end = Dimens.small).background(colors.focused).tileClickable {
                    // The new string is computed at click time from the `shown` list of the last
                    // composition, with this control's membership flipped, and is then stored as
                    // `barButtonsRaw`.
                    val raw = app.renlevo.android.model.PlayerControls.toStorageString(app.renlevo.android.model.PlayerControls.withControlToggled(shown, control, !on))
                    scope.launch { vm.settingsStore.update { it.copy(barButtonsRaw = raw) } }
                }.padding(horizontal = Dimens.small, vertical = 4.dp))
        }
    }
}

/** Keep Awake: while music plays, the screen saver waits too (SleepGuardPredicate reads it). */
@Composable
private fun KeepAwakeRow(vm: DesktopViewModel) {
    val scope = rememberCoroutineScope()
    val settings by vm.settingsStore.state.collectAsState()
    Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
        Text("Keep Awake: the screen stays on while music plays", color = DesktopThemeColors.colors.textSecondary, style = AppTypography.body, modifier = Modifier.weight(1f))
        // Keep Awake lives in the nested `playback` settings, so the update copies `playback`
        // inside the outer copy to keep its other fields.
        Switch(settings.playback.keepAwake, { on -> scope.launch { vm.settingsStore.update { it.copy(playback = it.playback.copy(keepAwake = on)) } } })
    }
}

/** Listening Stats from the plays this computer recorded, with the Time Machine. */
@Composable
private fun ListeningStatsContent(vm: DesktopViewModel) {
    // The stats range starts as MONTH each time the tab is opened.
    var filter by remember { mutableStateOf(TimeRange.MONTH) }
    var timeMachine by remember { mutableStateOf(false) }
    // `note` carries the messages from the Year in Review save and from Time Machine, shown at the
    // end of the header row.
    var note by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val plays by vm.recentPlays.collectAsState()
    // Only `offlineOnly` is read from these settings here.
    val offline by vm.settingsStore.state.collectAsState()
    // The stats of each range, counted anew once a play is recorded.
    val query = remember(plays) { app.renlevo.android.api.stats.StatsQuery<TimeRange, app.renlevo.desktop.data.ListeningStats>({ ListeningReport.buildStats(vm, it) }, filter) }
    // Keyed on the query and the filter, this runs again on a new query or a new range and is
    // cancelled when either changes.
    androidx.compose.runtime.LaunchedEffect(query, filter) { StatsRefreshAction(false, query, filter)(this) }
    val stats by query.result.collectAsState()
    // The loading spinner shows only while no stats exist yet. Later reloads keep showing the old
    // stats.
    val loading by query.loading.collectAsState()
    val error by query.error.collectAsState()
    var yearInReview by remember { mutableStateOf(false) }
    // Server Stats: the server's own play counts (its most played albums, songs and artists) through StatsRepository.
    var serverOnly by remember { mutableStateOf(false) }
    // The server stats repository is created once for this composition and kept across
    // recompositions.
    val server = remember { serverPlayStats(vm) }
    val serverStats by server.stats.collectAsState()
    val serverDone by server.finished.collectAsState()
    // Server stats are fetched each time the view is switched to Server Stats, not while "Played
    // Here" is showing.
    androidx.compose.runtime.LaunchedEffect(serverOnly) { if (serverOnly) server.refresh() }
    // Plays are loaded once, when the tab enters the composition.
    androidx.compose.runtime.LaunchedEffect(Unit) { vm.loadListening() }
    Box(Modifier.fillMaxSize()) {
        Column {
            Row(Modifier.padding(horizontal = Dimens.pagePadding, vertical = Dimens.small)) {
                Text("Time Machine…", color = DesktopThemeColors.colors.accentSolid, style = AppTypography.body,
                    modifier = Modifier.tileClickable { timeMachine = true })
                Text("   Year in Review", color = DesktopThemeColors.colors.accentSolid, style = AppTypography.body,
                    modifier = Modifier.tileClickable { yearInReview = true })
                // The link names the other view, and clicking it swaps the two.
                Text(if (serverOnly) "   Played Here" else "   Server Stats", color = DesktopThemeColors.colors.accentSolid, style = AppTypography.body,
                    modifier = Modifier.tileClickable { serverOnly = !serverOnly })
                // The last message stays in the header until a new one replaces it.
                note?.let { Text("   $it", color = DesktopThemeColors.colors.textSecondary, style = AppTypography.body) }
            }
            // Last.fm is never the source here. "Empty" means the fetch has finished with no
            // stats, so while loading, neither empty nor has-stats is reported.
            if (serverOnly) app.renlevo.desktop.scenes.ServerOnlyListeningStatsScene(app.renlevo.android.api.stats.StatsSource.resolve(lastFm = false,
                serverEmpty = serverDone && serverStats == null, serverHasStats = serverStats != null, serverOffline = offline.offlineOnly), serverStats)
            else ListeningStatsScene(stats, filter, { filter = it }, loading = loading && stats == null, errorMessage = error, onRetry = { scope.launch { RefreshStatsAction(query)(this) } },
                offline = offline.offlineOnly && plays.isEmpty())
        }
        // The slides; Share keeps the year's card as a picture in Pictures (else the home folder).
        if (yearInReview) app.renlevo.desktop.scenes.YearInReviewLoadingScene(vm::loadYearInReviewSummary, onClose = { yearInReview = false },
            onPath = { png -> note = saveYearInReviewCard(png) })
        // The dialog offers one month back to today. Picking a range closes it before the playlist
        // is made in a coroutine, and the outcome becomes the header note.
        if (timeMachine) TimeMachineDialog(LocalDate.now().minusMonths(1), LocalDate.now(),
            onRangeSelected = { start, end ->
                timeMachine = false
                scope.launch { note = timeMachinePlaylist(vm, start, end) }
            },
            onDismiss = { timeMachine = false })
    }
}

/** Keeps Year in Review's shared card [png] in Pictures (else the home folder); says where, or why not. */
internal fun saveYearInReviewCard(png: java.nio.file.Path): String {
    // The card keeps its own file name in the output folder, so a later card with the same name
    // replaces the earlier one.
    val out = app.renlevo.desktop.scenes.ShareImageWriter.defaultOutputDir().resolve(png.fileName)
    // Failures are not thrown. Any exception from the copy becomes a "not saved" message with its
    // text.
    return runCatching { java.nio.file.Files.copy(png, out, java.nio.file.StandardCopyOption.REPLACE_EXISTING); "Saved $out" }
        .getOrElse { "The picture was not saved: ${it.message}" }
}

/** The signed-in server's play counts: its most played albums (getAlbumList2), songs and artists (its native API); none offline. */
internal fun serverPlayStats(vm: DesktopViewModel) = app.renlevo.android.api.stats.StatsRepository({ vm.settingsStore.state.value.offlineOnly },
    { n -> vm.currentApi?.getAlbumList(app.renlevo.android.model.AlbumSortType.FREQUENT, n).orEmpty() },
    { type, n -> (vm.catalogApi() as? app.renlevo.android.api.librarydoctor.LibraryDoctorClient)?.fetchItems(type, n).orEmpty() })

/** Makes a playlist on the server of the songs played here from [start] to [end] (both days included); says how it went. */
internal suspend fun timeMachinePlaylist(vm: DesktopViewModel, start: LocalDate, end: LocalDate): String {
    // Day boundaries use the system time zone, so a "day" is the local calendar day.
    val zone = ZoneId.systemDefault()
    val from = start.atStartOfDay(zone).toInstant().toEpochMilli()
    // The window is half-open, from the start of `start` up to the start of the day after `end`,
    // so all of the end day is included. One chosen day gives a window from that midnight to the
    // next.
    val until = end.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    // Repeated plays of the same title and artist collapse to the first one in the history order.
    val plays = vm.recentPlays.value.filter { it.playedAtMs in from until until }.distinctBy { it.title to it.artist }
    // The empty check comes before the sign-in check, so with no plays the message does not depend
    // on being signed in.
    if (plays.isEmpty()) return "Nothing was played from $start to $end."
    // Without an API, nothing is looked up or created.
    val api = vm.currentApi ?: return "Not signed in."
    // The history holds the plays of every server signed in here; each is looked for on this one by its title and artist (ShadowResolveAll).
    val known = kotlinx.coroutines.coroutineScope { ShadowResolveAll().runSuspend(plays, api, vm, this) }.mapNotNull { it?.id }.distinct()
    // This counts only plays found on this server, with duplicate ids removed.
    if (known.isEmpty()) return "None of the songs played from $start to $end are on this server."
    // The playlist name holds both days in ISO form.
    val name = "Time Machine $start – $end"
    // A failed `createPlaylist` becomes a message. Only on success are the playlists refreshed and
    // the song count reported.
    return runCatching { api.createPlaylist(name, known) }.fold(
        onSuccess = { vm.refreshPlaylists(); "Playlist “$name” made: ${app.renlevo.desktop.scenes.GenreUtils.songCountLabel(known.size)}." },
        onFailure = { "The playlist was not made: ${it.message}" },
    )
}

/** The sheets over the settings: What's New, the acknowledgements, setup, the keyboard shortcuts, adding a server. */
@Composable
private fun AboutSheets(vm: DesktopViewModel, sheet: androidx.compose.runtime.MutableState<String?>) {
    val scope = rememberCoroutineScope()
    val settings by vm.settingsStore.state.collectAsState()
    // Closing only clears the shared key, which makes the `when` below draw no sheet.
    val close = { sheet.value = null }
    // Edit Quick Play…, as Home's Quick Play title opens it.
    if (vm.quickPlayEditorOpen.collectAsState().value) app.renlevo.desktop.scenes.QuickPlayExtrasEditor(vm.quickPlayExtras.collectAsState().value,
        app.renlevo.android.model.QuickPlayExtras.Availability.EMPTY, vm::quickPlayChoices, vm::setQuickPlayExtras, vm::closeQuickPlayEditor)
    // The keys are the exact strings that SettingsJobRow and SavedServersRow write. A null or
    // unmatched key shows nothing.
    when (sheet.value) {
        // The music folders the library is scoped to, kept in settings.json (selectedLibraryIds).
        "Libraries" -> app.renlevo.desktop.scenes.LibrariesDialog(vm.librarySelection.collectAsState().value, ToggleLibraryRef(vm), SelectAllLibrariesRef(vm),
            onOpened = { scope.launch { vm.currentApi?.let { api -> runCatching { api.fetchMusicFolders() }.onSuccess { folders -> vm.librarySelection.value = vm.librarySelection.value.withAvailable(folders) } } } },
            onDismiss = close)
        "What's New & Tips" -> app.renlevo.desktop.scenes.WhatsNewSheet(close)
        "Acknowledgements" -> app.renlevo.desktop.scenes.AcknowledgementsSheet(onLicenseSelected = null, onClose = close)
        "Run Setup Again" -> SetupWizard(vm, close)
        // A listing whose store page has no address yet (an id or a host still to fill in) opens nothing; nothing is bought here.
        "More From Jordan Vale" -> app.renlevo.desktop.scenes.MoreFromDeveloperSheet(openUrl = { url ->
            if ("APP_STORE_ID" !in url && ".example/" !in url) vm.openUrl(url) }, onDismiss = close)
        "Song menu" -> app.renlevo.desktop.scenes.SongMenuSheet(settings.songMenu, { layout ->
            scope.launch { vm.settingsStore.update { it.copy(songMenu = layout) } }
        }, close)
        "Add New Server" -> app.renlevo.desktop.scenes.AddServerDialog(onConnect = { form, done ->
            scope.launch {
                // The server signed in now stays in Saved Servers, to switch back to.
                vm.serverConfig.value?.let { vm.saveInBook(it) }
                // The old error is cleared first, so an error read after the connect belongs to
                // this attempt only.
                vm.errorFlow.value = null
                // The connect is invoked inline in this coroutine, so the error check below sees
                // what it left in `errorFlow`.
                PairingFormConnect(form, vm)(this)
                // Playback stops once the new account is signed in, as the dialog says (resetState, as Saved Servers' Switch).
                if (vm.errorFlow.value == null) vm.resetState()
                // `done` gets null on success, or a ConnectFailure carrying the error text.
                done(vm.errorFlow.value?.let { ConnectFailure(it, null) })
            }
        }, onDismiss = close)
        "Keyboard Shortcuts" -> app.renlevo.desktop.scenes.KeyboardShortcutsSheet(close, settings.shortcutOverrides) { changed ->
            scope.launch { vm.settingsStore.update { it.copy(shortcutOverrides = changed) } }
        }
    }
}

/**
 * The equalizer: on or off, the preset (Flat, Custom or a saved one), the response graph and the
 * ten faders (a wheel over them moves the selected band), the selected band's gain, and saving the
 * curve as a named preset; the player follows the settings (SettingsCollector).
 */
@Composable
private fun EqualizerPanel(vm: DesktopViewModel) {
    val colors = DesktopThemeColors.colors
    val scope = rememberCoroutineScope()
    val settings by vm.settingsStore.state.collectAsState()
    // `eq` is this composition's snapshot. Every callback below builds its change from this
    // snapshot, not from the store's latest value.
    val eq = settings.equalizer
    // This is the index of the selected band, used to index gains and frequencies. It starts at
    // the first band.
    var selected by remember { mutableStateOf(0) }
    var naming by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    // The callbacks are remembered once, so the graph and the pointer-input box share the same
    // instance.
    val callbacks = remember { app.renlevo.desktop.scenes.EqualizerCallbacks() }
    // Each change replaces the whole equalizer object in settings and leaves all other fields as
    // they were.
    val write: (app.renlevo.android.model.EqualizerSettings) -> Unit = { changed -> scope.launch { vm.settingsStore.update { it.copy(equalizer = changed) } } }
    val gains = eq.effectiveBandsDb
    val setGain: (Int, Float) -> Unit = { band, gain -> write(app.renlevo.desktop.scenes.EqualizerEditor.setBandGain(eq, band, gain)) }
    // The new frequency is clamped into the audible range before it replaces that band's entry in
    // a copied list.
    val setFrequency: (Int, Float) -> Unit = { band, hz ->
        write(eq.copy(frequencies = eq.frequencies.toMutableList().also { it[band] = hz.coerceIn(app.renlevo.android.model.EqualizerSettings.audibleFrequencyRangeHz) }))
    }
    val chip: @Composable (String, Boolean, () -> Unit) -> Unit = { text, chosen, onClick ->
        Text(text, color = if (chosen) colors.accentSolid else colors.textPrimary, style = AppTypography.body,
            modifier = Modifier.padding(end = Dimens.small).background(colors.focused).tileClickable(onClick).padding(horizontal = Dimens.small, vertical = 4.dp))
    }
    Column {
        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            Text("Equalizer on", color = colors.textSecondary, style = AppTypography.body, modifier = Modifier.weight(1f))
            Switch(eq.enabled, { on -> write(eq.copy(enabled = on)) })
        }
        Row(Modifier.padding(vertical = Dimens.small)) {
            // A filter kind's chip is highlighted when it matches `eq.preset`.
            for (kind in app.renlevo.android.model.FilterKind.entries) chip(kind.label, eq.preset == kind) {
                write(app.renlevo.desktop.scenes.EqualizerEditor.setFilterType(eq, kind))
            }
            // Saved-preset chips are never highlighted. Clicking one applies it on top of the
            // current settings through `applyPreset`.
            for (preset in settings.equalizerPresets) chip(preset.name, false) {
                write(app.renlevo.android.model.EqualizerPresetHelper.applyPreset(preset, eq))
            }
            chip("Save as Preset…", false) { naming = true }
        }
        // Dragging the curve calls setGain for the band, and when the equalizer is parametric it
        // also calls setFrequency.
        app.renlevo.desktop.scenes.EqualizerResponseGraph(app.renlevo.android.model.EqualizerCurveInput.from(eq), selected, eq.enabled, callbacks,
            onBandSelect = { selected = it }, onCurveChange = { band, position -> setGain(band, position.gain); if (eq.parametric) setFrequency(band, position.frequency) })
        // Each wheel step adds one unit to the selected band's gain: at 2.5 dB, one step down
        // gives 1.5. The `{ eq.enabled }` check is passed so that wheel input depends on the
        // equalizer being on.
        Box(Modifier.equalizerPointerInput(callbacks, { eq.enabled }) { steps -> setGain(selected, gains[selected] + steps.toFloat()) }) {
            app.renlevo.desktop.scenes.EqualizerBandRow(gains, eq.frequencies, eq.qs, eq.parametric, eq.enabled, selected,
                onBandSelect = { selected = it }, onGainChange = setGain, onFrequencyChange = setFrequency)
        }
        // This shows the selected band's formatted frequency and its gain, and edits the gain of
        // that same band.
        app.renlevo.desktop.scenes.SelectedBandRow(app.renlevo.android.model.EqualizerFormatter.formatFrequency(eq.frequencies[selected]),
            gains[selected], eq.enabled) { setGain(selected, it) }
    }
    // Save is enabled only for a name that is not blank. If `toPreset` returns null, nothing is
    // stored, but the name is still cleared and the dialog still closes.
    if (naming) app.renlevo.desktop.scenes.EqualizerNameDialog("Save Preset", "The current curve, under a name of its own.", name, { name = it },
        onDismiss = { naming = false }) {
        // `upsertPreset` merges the new preset into the stored list inside the update, so it works
        // on the store's current presets.
        app.renlevo.desktop.scenes.RenleVoButton("Save", app.renlevo.desktop.scenes.ButtonVariant.PRIMARY, enabled = name.isNotBlank(), onClick = {
            app.renlevo.android.model.EqualizerPresetHelper.toPreset(name, eq)?.let { preset ->
                scope.launch { vm.settingsStore.update { it.copy(equalizerPresets = app.renlevo.android.model.EqualizerPresetHelper.upsertPreset(it.equalizerPresets, preset)) } }
            }
            name = ""
            naming = false
        })
    }
}

/** Saved Servers: each saved server and account to switch to or forget, saving the current one, adding another. */
@Composable
private fun SavedServersRow(vm: DesktopViewModel, label: String, sheet: androidx.compose.runtime.MutableState<String?>) {
    val colors = DesktopThemeColors.colors
    val scope = rememberCoroutineScope()
    val current by vm.serverConfig.collectAsState()
    // Bumping this counter makes the saved list reload after a Forget or a Save, which the store
    // does not report on its own.
    var changes by remember { mutableStateOf(0) }
    // The list reloads when the signed-in config or the counter changes. A load failure shows as
    // an empty list.
    val saved by androidx.compose.runtime.produceState(emptyList<app.renlevo.desktop.data.SavedServer>(), current, changes) {
        value = runCatching { vm.serverStore.loadServers() }.getOrDefault(emptyList())
    }
    val action: @Composable (String, () -> Unit) -> Unit = { text, onClick ->
        Text(text, color = colors.accentSolid, style = AppTypography.body, modifier = Modifier.padding(end = Dimens.medium).tileClickable(onClick))
    }
    when (label) {
        "Saved Servers" -> Column {
            if (saved.isEmpty()) Text("No saved servers yet.", color = colors.textSecondary, style = AppTypography.body)
            for (server in saved) Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                // A saved entry counts as signed in only when both its base URL and its username
                // match the current config.
                val here = current?.baseUrl == server.config.baseUrl && current?.username == server.config.username
                Text("${server.config.username} · ${server.config.baseUrl}" + if (here) "  (signed in)" else "",
                    color = if (here) colors.textPrimary else colors.textSecondary, style = AppTypography.body, modifier = Modifier.weight(1f))
                // The signed-in entry gets no Switch. Forget is offered for every entry.
                if (!here) action("Switch") { vm.switchToSavedServer(server) }
                action("Forget") { scope.launch { vm.serverStore.removeServer(server.id); changes++ } }
            }
        }
        "Save Current Server" -> action("Save ${current?.username ?: ""} · ${current?.baseUrl ?: ""}") { scope.launch { current?.let { vm.saveInBook(it) }; changes++ } }
        "Add New Server", "Add Account on This Server" -> action("$label…") { sheet.value = "Add New Server" }
    }
}

/** Settings, Downloads, Download folder: where downloads are kept, and moving them to another folder or back. */
@Composable
private fun DownloadFolderRow(vm: DesktopViewModel) {
    val colors = DesktopThemeColors.colors
    val phase by vm.folderMove.state.collectAsState()
    val root by vm.downloadFolder.root.collectAsState()
    // The row state is rebuilt on each composition from the move phase and the resolved root.
    // Folder changes are blocked while a move is under way.
    val row = app.renlevo.desktop.scenes.DownloadFolderRowState(
        displayPath = vm.downloadFolder.getRootPath(), usesChosenFolder = vm.downloadFolder.hasChoice(),
        isAvailable = root.resolvedPath != null, canChangeFolder = phase !is app.renlevo.desktop.data.FolderMoveController.MoveState.Moving, phase = phase,
        onPickFolder = { app.renlevo.desktop.scenes.chooseFolder(vm.downloadFolder.getRootPath(), "Choose the download folder") },
        onStart = vm.folderMove::startMove, onCancelMove = vm.folderMove::cancel, onClearMessage = vm.folderMove::reset,
        // The move takes the downloads the index lists, so the index is read when the row shows.
        onShown = { vm.downloadFolder.resolveRoot(); vm.scope.launch { vm.refreshDownloads() } },
    )
    // This runs once when the row shows: it resolves the root and refreshes the download index in
    // `vm.scope`.
    LaunchedEffect(Unit) { row.onShown() }
    val action: @Composable (String, () -> Unit) -> Unit = { text, onClick ->
        Text(text, color = colors.accentSolid, style = AppTypography.body, modifier = Modifier.tileClickable(onClick).padding(end = Dimens.medium))
    }
    Column {
        // " (not reachable)" is added when the root has no resolved path.
        Text(row.displayPath + if (row.isAvailable) "" else "  (not reachable)", color = colors.textSecondary, style = AppTypography.body)
        Row {
            // A cancelled folder chooser returns null, so no move starts.
            if (row.canChangeFolder) action("Move to Another Folder…") { row.onPickFolder()?.let { row.onStart(app.renlevo.desktop.data.FolderMoveController.MoveTarget.Chosen(it)) } }
            // Moving back is offered only while a chosen folder is in use.
            if (row.canChangeFolder && row.usesChosenFolder) action("Move Back to the Default Folder") { row.onStart(app.renlevo.desktop.data.FolderMoveController.MoveTarget.DefaultFolder) }
            if (row.isMoving) action("Cancel") { row.onCancelMove() }
        }
        when (val p = row.phase) {
            is app.renlevo.desktop.data.FolderMoveController.MoveState.Moving -> Text("Moving ${p.progress.filesDone} of ${p.progress.filesTotal} files…", color = colors.textTertiary, style = AppTypography.bodySmall)
            is app.renlevo.desktop.data.FolderMoveController.MoveState.Finished -> Row { Text(p.message, color = colors.textTertiary, style = AppTypography.bodySmall, modifier = Modifier.padding(end = Dimens.medium)); action("OK") { row.onClearMessage() } }
            is app.renlevo.desktop.data.FolderMoveController.MoveState.Failed -> Row { Text(p.message, color = colors.error, style = AppTypography.bodySmall, modifier = Modifier.padding(end = Dimens.medium)); action("OK") { row.onClearMessage() } }
            // In the Idle phase nothing is shown under the buttons.
            app.renlevo.desktop.data.FolderMoveController.MoveState.Idle -> {}
        }
    }
}

/** Import client certificate: the signed-in server's client certificate (.p12 / .pfx), imported with its password. */
@Composable
private fun ClientCertificateRow(vm: DesktopViewModel) {
    val colors = DesktopThemeColors.colors
    val scope = rememberCoroutineScope()
    val current by vm.serverConfig.collectAsState()
    // The password is kept only in this composition and is not cleared after an import.
    var password by remember { mutableStateOf("") }
    // With no signed-in server, the whole row is empty.
    if (current != null) Column {
        Text(if (current?.clientCertificate != null) "Client certificate imported" else "No client certificate",
            color = colors.textSecondary, style = AppTypography.body)
        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
        androidx.compose.material3.OutlinedTextField(password, { password = it }, singleLine = true, label = { Text("Certificate password") },
            visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(), modifier = Modifier.weight(1f).padding(end = Dimens.medium))
        Text("Import…", color = colors.accentSolid, style = AppTypography.body, modifier = Modifier.tileClickable {
            // The chooser's filter offers only files with a .p12 or .pfx extension.
            val chooser = javax.swing.JFileChooser().apply { fileFilter = javax.swing.filechooser.FileNameExtensionFilter("PKCS#12 certificate (*.p12, *.pfx)", "p12", "pfx") }
            // The dialog has no parent window. The import runs as a coroutine built from the
            // chosen path and the password typed at click time.
            if (chooser.showOpenDialog(null) == javax.swing.JFileChooser.APPROVE_OPTION) scope.launch(block = importCertificateAction(vm, chooser.selectedFile.absolutePath, password))
        })
        }
    }
}
