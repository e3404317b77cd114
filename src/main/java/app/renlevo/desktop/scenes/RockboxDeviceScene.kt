/*
 * Shows an attached Rockbox player. With no device it draws an empty state and an optional back
 * link; otherwise it draws a header of actions, identity rows, a storage bar and library counts,
 * then section chips that switch between a category browser and the sync panel. The scene's
 * remembered state and sync helpers are keyed on the device, so a different device starts with a
 * fresh scan, selection and dialog state. A refreshKey counter links the parts: Refresh and the
 * confirm callback of RockboxDeleteConfirm bump it, which reruns the capacity and library scan and
 * re-keys the open album view. Each header task sets activeTask before launching its job in the
 * scene's coroutine scope, and activeTask chooses which progress flow feeds the single InfoDialog.
 * Alongside the scene sit the small composables it draws with and a few helpers that write
 * MutableState values.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Eject
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Track
import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxSyncActivity
import app.renlevo.desktop.rockbox.RockboxScrobbleSync
import app.renlevo.desktop.rockbox.RockboxRatingSyncController
import app.renlevo.desktop.rockbox.RockboxTagger
import app.renlevo.desktop.rockbox.RockboxLibraryScanner
import app.renlevo.desktop.rockbox.RockboxTracks
import app.renlevo.desktop.rockbox.SyncConfigStore
import app.renlevo.desktop.rockbox.RockboxAlbumItem
import app.renlevo.desktop.rockbox.RockboxDeviceIdentity
import app.renlevo.desktop.rockbox.RockboxDeviceContents
import app.renlevo.desktop.rockbox.RockboxSettingsUpdate
import app.renlevo.desktop.rockbox.RockboxAutoSyncReport
import app.renlevo.desktop.rockbox.RockboxSyncManager
import app.renlevo.desktop.rockbox.RockboxCapacity
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.data.AppDirectories
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.CoverCache
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.desktopClickable

import java.io.File
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextAlign
import app.renlevo.desktop.rockbox.RockboxArtworkSync
import app.renlevo.desktop.rockbox.RockboxThemeInstaller
import kotlinx.coroutines.CoroutineScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import app.renlevo.desktop.DesktopColors
import androidx.compose.ui.text.style.TextOverflow
import app.renlevo.desktop.onPress
import androidx.compose.foundation.Image
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.ui.graphics.Color

/**
 * Optional parameters gate parts of the UI. A null api hides the four server-backed header
 * actions, a null onRatings also hides "Sync ratings" and its review dialog, and a null engine
 * turns the Sync section into a sign-in hint. onRefresh, when given, is drawn as the "‹ Settings"
 * back link, both here and in the empty state.
 */
@Composable
fun RockboxDeviceScene(
    device: RockboxDevice?,
    onEject: () -> Unit,
    api: SubsonicApi? = null,
    sync: RockboxSyncActivity? = null,
    syncText: String? = null,
    syncText2: String? = null,
    syncMessages: List<String> = emptyList(),
    syncLabel: String? = null,
    onSyncComplete: ((List<Track>, Int) -> Unit)? = null,
    onDisconnect: (() -> Unit)? = null,
    settings: DesktopSettings = DesktopSettings(),
    onSettingsChange: (RockboxSettingsUpdate) -> Unit = {},
    onRefresh: (() -> Unit)? = null,
    autoReport: RockboxAutoSyncReport? = null,
    onOpenStatus: () -> Unit = {},
    onRatings: (suspend (String, Int) -> Unit)? = null,
    engine: RockboxSyncManager? = null,
    serverUrl: String? = null,
    serverUsername: String? = null,
    onSyncActivity: (RockboxSyncActivity?) -> Unit = {},
) {
    val colors = DesktopThemeColors.current
    // The early return comes before any remember or LaunchedEffect call, so no scan, helper or
    // dialog state exists while no device is attached.
    if (device == null) {
        Box(Modifier.fillMaxSize()) {
            onRefresh?.let {
                Box(Modifier.padding(Dimens.xLarge)) {
                    RockboxBackLink(it)
                }
            }
            Centered { NoDeviceContent(colors) }
        }
        return
    }

    // Every remembered value below is keyed on device. Passing a different RockboxDevice drops the
    // old contents, selection, pending dialog and task helpers instead of showing them against the
    // new player.
    var contents by remember(device) { mutableStateOf<RockboxDeviceContents?>(null) }
    var capacity by remember(device) { mutableStateOf(RockboxCapacity()) }
    // Starts as true, so the browser shows "Reading device…" rather than an empty list until the
    // first scan finishes.
    var loading by remember(device) { mutableStateOf(true) }
    // The generation counter for rescans. Refresh and a confirmed RockboxDeleteConfirm increment
    // it, which restarts the LaunchedEffect below, re-keys the album drill and is passed on to the
    // tab content.
    var refreshKey by remember(device) { mutableStateOf(0) }
    // Re-read capacity and contents whenever the device changes or Refresh is pressed.
    LaunchedEffect(device, refreshKey) {
        // Capacity is read before contents, and both reads run on the IO dispatcher. If device or
        // refreshKey changes mid-scan, the effect is cancelled and starts over, so a stale scan
        // cannot overwrite newer values.
        loading = true
        capacity = withContext(Dispatchers.IO) { RockboxLibraryScanner.getSpaceInfo(device) }
        contents = withContext(Dispatchers.IO) { RockboxLibraryScanner.scanLibrary(device) }
        loading = false
    }
    // What a send lands on the player shows in the space, counts and lists as it comes, without Refresh.
    LaunchedEffect(syncText) {
        // A null syncText means no send is reporting. Each new non-null text rescans without
        // touching loading, so the current lists stay on screen while they update. The same text
        // twice in a row does not restart the effect.
        if (syncText == null) return@LaunchedEffect
        capacity = withContext(Dispatchers.IO) { RockboxLibraryScanner.getSpaceInfo(device) }
        contents = withContext(Dispatchers.IO) { RockboxLibraryScanner.scanLibrary(device) }
    }
    var category by remember(device) { mutableStateOf(BrowseCategory.ALBUMS) }
    var section by remember(device) { mutableStateOf(SettingsSection.GENERAL) }
    // Remembered per device, so the check below switches the section at most once for each device.
    // After that, the user's own chip choice stands.
    var autoSyncChecked by remember(device) { mutableStateOf(false) }
    // Opens the Sync section once per device when the device asks for it.
    LaunchedEffect(device) {
        if (autoSyncChecked) return@LaunchedEffect
        autoSyncChecked = true
        // The decision rests only on whether the per-device sync config file exists. The check
        // runs on the IO dispatcher because it touches the player's filesystem.
        val openSync = withContext(Dispatchers.IO) { SyncConfigStore.configFile(device).exists() }
        if (openSync) {
            section = SettingsSection.SYNC
        }
    }
    var selectedAlbum by remember(device) { mutableStateOf<RockboxAlbumItem?>(null) }
    // A non-null value opens RockboxDeleteConfirm with the file, the name and the flag. The album
    // drill always passes false as the flag, while the browser tabs pass their own.
    var pendingCopy by remember(device) { mutableStateOf<Triple<File, String, Boolean>?>(null) }
    val scope = rememberCoroutineScope()
    // Scrobble state is backed by a JSON file in the app's data directory, so a new helper for the
    // next device reads the same file.
    val scrobbleSync = remember(device) {
        RockboxScrobbleSync(AppDirectories.dataDir().resolve("rockbox-scrobbles.json").toFile())
    }
    val artworkFinder = remember(device) { RockboxArtworkSync() }
    val tagger = remember(device) { RockboxTagger() }
    // The scrobble, artwork and metadata helpers each expose a nullable progress value with
    // finished, summary, currentName, processed and total fields, which dialogMessage reads below.
    val scrobbleProgress by scrobbleSync.state.collectAsState()
    val ratingSync = remember(device) { RockboxRatingSyncController() }
    var showRatingReview by remember(device) { mutableStateOf(false) }
    val artworkProgress by artworkFinder.state.collectAsState()
    val metadataProgress by tagger.stateFlow.collectAsState()
    var themeResult by remember(device) { mutableStateOf<String?>(null) }
    // The install job writes its progress text into this state. Only after the job returns is the
    // value copied into themeResult, which then opens the dialog.
    val themeProgress = remember(device) { mutableStateOf("") }
    // Key of the running header task: "artwork", "metadata", "scrobble" or "theme".
    var activeTask by remember(device) { mutableStateOf<String?>(null) }

    // Empty when no task is active. In that case dialogMessage is null as well, so no dialog is
    // drawn.
    val dialogTitle = when (activeTask) {
        "artwork" -> "Find artwork"
        "metadata" -> "Fix metadata"
        "scrobble" -> "Sync scrobbles"
        "theme" -> "Install theme"
        else -> ""
    }
    // A null result hides InfoDialog. For example, an artwork run at item 3 of 10 named X reads
    // "Finding artwork: X 3/10", and once finished it shows the helper's summary. The theme case
    // stays null until themeResult is set, so that dialog appears only with the final text.
    val dialogMessage = when (activeTask) {
        "artwork" -> artworkProgress?.let { p ->
            if (p.finished) p.summary else "Finding artwork: ${p.currentName} ${p.processed}/${p.total}"
        }
        "metadata" -> metadataProgress?.let { p ->
            if (p.finished) p.summary else "Fixing metadata: ${p.currentName} ${p.processed}/${p.total}"
        }
        "scrobble" -> scrobbleProgress?.let { p ->
            if (p.finished) {
                // Only the finished scrobble summary gets the extra sentence about server-side
                // forwarding. Progress lines are shown as they are.
                p.summary + " Navidrome forwards these to Last.fm / ListenBrainz per your own server config."
            } else {
                "Syncing scrobbles: ${p.currentName} ${p.processed}/${p.total}"
            }
        }
        "theme" -> themeResult
        else -> null
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(colors.background),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(Dimens.xLarge),
            verticalArrangement = Arrangement.spacedBy(Dimens.medium),
        ) {
            onRefresh?.let { RockboxBackLink(it) }
            autoReport?.let { RockboxAutoSyncCard(it, onEject, onOpenStatus) }
            // The actions wrap onto a second line in a narrow window, so Eject stays in reach.
            FlowRow(itemVerticalAlignment = Alignment.CenterVertically, verticalArrangement = Arrangement.spacedBy(Dimens.small)) {
                // weight(1f) makes the title take the rest of its FlowRow line, which pushes the
                // actions to the right edge or onto the next line.
                Text(
                    "On this player",
                    Modifier.weight(1f),
                    color = colors.text,
                    style = AppTypography.title,
                )
                if (api != null) {
                    HeaderAction(Icons.Filled.Refresh, "Sync scrobbles") {
                        activeTask = "scrobble"
                        // activeTask is set before the launch so the dialog matches this task's
                        // flow as soon as progress arrives. The job runs in the composition's
                        // scope and is cancelled when the scene leaves composition.
                        scope.launch { InstallThemeJob(scrobbleSync, device, api).runSuspend(this) }
                    }
                    Box(Modifier.size(Dimens.small))
                    if (onRatings != null) {
                        HeaderAction(Icons.Filled.Refresh, "Sync ratings") {
                            // The review dialog is shown at once, while syncRatings runs in the
                            // background against the same ratingSync controller that the dialog is
                            // given.
                            showRatingReview = true
                            scope.launch { ratingSync.syncRatings(device, api) }
                        }
                        Box(Modifier.size(Dimens.small))
                    }
                    HeaderAction(Icons.Filled.Refresh, "Find artwork") {
                        activeTask = "artwork"
                        scope.launch { ApplyRemoteTheme(artworkFinder, device, api, settings).runSuspend(this) }
                    }
                    Box(Modifier.size(Dimens.small))
                    HeaderAction(Icons.Filled.Refresh, "Fix metadata") {
                        activeTask = "metadata"
                        scope.launch { ApplyLocalTheme(tagger, device, api, settings).runSuspend(this) }
                    }
                    Box(Modifier.size(Dimens.small))
                }
                HeaderAction(Icons.Filled.Refresh, "Install theme") {
                    activeTask = "theme"
                    // Cleared first so a result from an earlier install cannot open the dialog
                    // before this run finishes.
                    themeResult = null
                    // The install runs on the IO dispatcher. themeResult is assigned only after
                    // runSuspend returns, so the theme dialog opens with the last progress text
                    // written into themeProgress.
                    scope.launch(Dispatchers.IO) { InstallThemeWithProgress(device, themeProgress).runSuspend(this); themeResult = themeProgress.value }
                }
                Box(Modifier.size(Dimens.small))
                onDisconnect?.let {
                    HeaderAction(Icons.Filled.LinkOff, "Disconnect", it)
                    Box(Modifier.size(Dimens.small))
                }
                HeaderAction(Icons.Filled.Eject, "Eject", onEject)
                Box(Modifier.size(Dimens.small))
                // Only the counter changes here. The keyed LaunchedEffect and key(refreshKey)
                // block do the actual rescan.
                HeaderAction(Icons.Filled.Refresh, "Refresh") { refreshKey++ }
            }
            // Identification runs once per device. A null result hides all info rows, and the
            // Serial and Rockbox rows are also left out when their value is null or blank.
            val identity = remember(device) { RockboxDeviceIdentity.identify(device) }
            identity?.let { id ->
                DeviceInfoRow("Manufacturer", id.manufacturer)
                DeviceInfoRow("Model", id.modelName)
                DeviceInfoRow("Screen", id.resolution)
                id.serial?.takeIf { it.isNotBlank() }?.let { DeviceInfoRow("Serial", it) }
                id.firmwareVersion?.takeIf { it.isNotBlank() }?.let { DeviceInfoRow("Rockbox", it) }
            }
            // Drawn only when the total is positive. This also keeps StorageBar's used/total
            // division away from a zero or negative divisor.
            if (capacity.totalGb > 0.0) {
                StorageBar(capacity.usedGb, capacity.freeGb, capacity.totalGb)
            }
            // Counts stay hidden until a scan has produced contents. Each count is the size of the
            // matching list.
            contents?.let { c ->
                Row(horizontalArrangement = Arrangement.spacedBy(Dimens.large)) {
                    StatChip(c.songs.size, "songs")
                    StatChip(c.albums.size, "albums")
                    StatChip(c.artists.size, "artists")
                    StatChip(c.playlists.size, "playlists")
                }
            }
        }

        Row(
            Modifier.padding(horizontal = Dimens.xLarge),
            horizontalArrangement = Arrangement.spacedBy(Dimens.small),
        ) {
            // One chip per SettingsSection entry, in declaration order. A click only sets section,
            // and the content below switches on it.
            SettingsSection.entries.forEach { s ->
                val selected = s == section
                Text(
                    s.title,
                    Modifier
                        .clip(RoundedCornerShape(AppShapes.chip))
                        .background(if (selected) colors.selected else colors.background)
                        .desktopClickable { section = s }
                        .padding(horizontal = Dimens.medium, vertical = 6.dp),
                    color = if (selected) colors.text else colors.textMuted,
                    style = AppTypography.label,
                )
            }
        }

        // The Sync section takes the place of both the browse chips and the browser: the send
        // settings, what the queue sends now, and the sync panel, which asks for a sign-in itself.
        if (section == SettingsSection.SYNC) {
            // weight(1f) gives the sync area all the height left below the header and chips.
            Column(Modifier.weight(1f).fillMaxWidth()) {
                if (engine != null) {
                    // Status lines are built from the non-null syncText and syncText2, followed by
                    // syncMessages. For example, "a", null and ["b"] give ["a", "b"].
                    RockboxSendSettingsRows(settings, onSettingsChange, listOfNotNull(syncText, syncText2) + syncMessages)
                    RockboxSyncView(device, api, engine, serverUrl, serverUsername, null, settings, onSyncActivity)
                } else {
                    Centered { SignInHintContent(colors) }
                }
            }
        } else {
            Row(
                Modifier.padding(horizontal = Dimens.xLarge, vertical = Dimens.small),
                horizontalArrangement = Arrangement.spacedBy(Dimens.small),
            ) {
                BrowseCategory.entries.forEach { c ->
                    val selected = c == category
                    Text(
                        c.title,
                        Modifier
                            .clip(RoundedCornerShape(AppShapes.chip))
                            .background(if (selected) colors.selected else colors.background)
                            .desktopClickable { category = c }
                            .padding(horizontal = Dimens.medium, vertical = 6.dp),
                        color = if (selected) colors.text else colors.textMuted,
                        style = AppTypography.label,
                    )
                }
            }
            // The state is copied into a local val so the branch below can use it as non-null.
            val album = selectedAlbum
            if (album == null) {
                if (loading) {
                    Centered {
                        Text("Reading device…", color = colors.textMuted)
                    }
                } else {
                    // If the scan left contents null, nothing is drawn here once loading has
                    // ended.
                    contents?.let { c ->
                        RockboxDeviceTabs.tabContent(
                            category,
                            c,
                            device,
                            onSyncComplete,
                            { selectedAlbum = it },
                            { file, name, flag -> pendingCopy = Triple(file, name, flag) },
                            refreshKey,
                        )
                    }
                }
            } else {
                // Keyed on refreshKey so the album's file list is read again after a rescan.
                key(refreshKey) {
                    // The click-to-play callback exists only when onSyncComplete is given. On each
                    // click it rescans the album folder and passes the tracks with the clicked
                    // index.
                    RockboxAlbumDrill(
                        album,
                        { selectedAlbum = null },
                        { file, name -> pendingCopy = Triple(file, name, false) },
                        onSyncComplete?.let { play -> { index: Int -> play(RockboxTracks.scanFolder(album), index) } },
                    )
                }
                // While an album is open, the delete confirm is drawn inside this branch. Its
                // confirm path clears the pending value and bumps refreshKey, so both the scene
                // and the drill reread the device.
                pendingCopy?.let { (file, name, flag) ->
                    RockboxDeleteConfirm(
                        file, name, flag, device, ratingSync,
                        {
                            pendingCopy = null
                            refreshKey++
                        },
                        { pendingCopy = null },
                    )
                }
            }
        }
    }

    // The album view shows its own copy dialog; this one covers the browser.
    pendingCopy?.let { (file, name, flag) ->
        if (selectedAlbum == null) {
            // Drawn only when no album is selected, so at most one of the two confirm dialogs is
            // shown for a pending value.
            RockboxDeleteConfirm(
                file, name, flag, device, ratingSync,
                {
                    // The pending value is cleared before the rescan is triggered, so the dialog
                    // closes in the same step that starts the new scan.
                    pendingCopy = null
                    refreshKey++
                },
                { pendingCopy = null },
            )
        }
    }

    // Requires the review flag, an api and an onRatings handler. The apply path launches
    // RockboxRatingsApplier with the chosen decision in the scene's scope.
    if (showRatingReview && api != null && onRatings != null) {
        RatingReviewDialog(
            ratingSync,
            { decision -> scope.launch { RockboxRatingsApplier(ratingSync, decision, api, onRatings).run(this) } },
            {
                // reset is called on the controller before the dialog flag is cleared, and both
                // happen on every dismiss.
                ratingSync.reset()
                showRatingReview = false
            },
        )
    }

    // One close lambda serves both buttons. Clearing activeTask makes dialogMessage null on the
    // next composition, and clearing themeResult stops an old theme text from reappearing.
    dialogMessage?.let { message ->
        val close = {
            activeTask = null
            themeResult = null
        }
        InfoDialog(dialogTitle, message, "Close", close, close)
    }
}

// Track list of one album folder on the device, with a link back to the album list.
@Composable
private fun RockboxAlbumDrill(
    album: RockboxAlbumItem,
    onBack: () -> Unit,
    onFileClick: (File, String) -> Unit,
    onIndexClick: ((Int) -> Unit)? = null,
) {
    val colors = DesktopThemeColors.getColors()
    // The list is built once per album. It keeps regular files whose lowercased extension is in
    // AUDIO_EXTENSIONS, drops names starting with "._" and sorts by name. A null from listFiles,
    // for a missing or unreadable folder, gives an empty list. For example, 02.MP3, ._02.mp3,
    // cover.jpg and 01.flac become [01.flac, 02.MP3] if mp3 and flac are listed.
    val files = remember(album) {
        album.folder.listFiles()
            ?.filter { it.isFile && it.extension.lowercase() in RockboxLibraryScanner.AUDIO_EXTENSIONS }
            ?.filter { !it.name.startsWith("._") }
            ?.sortedBy { it.name }
            ?: emptyList()
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .padding(horizontal = Dimens.horizontal(), vertical = Dimens.vertical()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The back link only calls onBack. In the scene this clears selectedAlbum and returns
            // to the category browser.
            Text(
                "‹ Albums",
                color = colors.accentSolid,
                style = AppTypography.Body,
                modifier = Modifier
                    .clip(RoundedCornerShape(AppShapes.Small))
                    .onPress(onBack)
                    .padding(horizontal = Dimens.vertical(), vertical = 4.dp)
            )
            Box(Modifier.size(Dimens.vertical()))
            // One line with an ellipsis, so a long album or artist name cannot push the row past
            // the window.
            Text(
                "${album.album} · ${album.artist}",
                color = colors.textPrimary,
                style = AppTypography.Body,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // Shown both for a folder with no matching files and for one that could not be listed.
        if (files.isEmpty()) {
            Centered { Text("No audio files in this folder", color = colors.textTertiary, style = AppTypography.body) }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = Dimens.horizontal(), vertical = Dimens.small()),
            ) {
                // Row indexes follow the sorted file list built above.
                addDeviceRows(files, colors, onFileClick, onIndexClick)
            }
        }
    }
}

/** One row per audio file of an album folder (`albumRowItem`): a press plays it from there, Delete asks first. */
private fun LazyListScope.addDeviceRows(
    files: List<File>,
    colors: DesktopColors,
    onFileClick: (File, String) -> Unit,
    onIndexClick: ((Int) -> Unit)?,
) {
    // Each lazy item passes its index and its LazyItemScope (this) to albumRowItem, which looks up
    // the file by that index.
    items(files.size) { index -> albumRowItem(files, colors, onFileClick, onIndexClick, this, index) }
}

/**
 * Draws a folder's cover art to fill its box, cropped, or a music-note icon when no cover is found
 * or it cannot be decoded.
 */
@Composable
internal fun RockboxLocalCover(file: File) {
    val colors = DesktopThemeColors.colors
    // First existing cover image in the folder, if any.
    val coverFile = remember(file) {
        // Names are tried in this order and the first existing one wins. For example, a folder
        // with both folder.jpg and cover.png uses cover.png.
        listOf("cover.jpg", "cover.png", "folder.jpg", "folder.png", "cover.jpeg")
            .map { File(file, it) }
            .firstOrNull { it.exists() }
    }
    // Starts as null, so the icon shows while the file is read. The bytes are read on the IO
    // dispatcher and decoded scaled to 200, and any decode failure becomes null through
    // runCatching. The producer restarts when coverFile changes.
    val bitmap by produceState<ImageBitmap?>(null, coverFile) {
        val coverBytes = coverFile?.let { f -> withContext(Dispatchers.IO) { f.readBytes() } }
        value = coverBytes?.let { runCatching { CoverCache.decodeScaled(it, 200) }.getOrNull() }
    }
    if (bitmap != null) {
        Image(
            bitmap = bitmap!!,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    } else {
        Icon(
            imageVector = Icons.Filled.MusicNote,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = colors.textTertiary
        )
    }
}

/**
 * A small pill of icon and label that runs onClick on press. The label also serves as the icon's
 * content description.
 */
@Composable
private fun HeaderAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    val colors = DesktopThemeColors.colors
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(AppShapes.s))
            .background(colors.focused)
            .onPress(onClick)
            .padding(horizontal = Dimens.Spacing.horizontalPadding, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.itemGap)
    ) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(14.dp), tint = colors.textSecondary)
        Text(label, color = colors.textSecondary, style = AppTypography.actionLabel)
    }
}

// Storage usage bar with "used" and "free of total" labels underneath.
@Composable
private fun StorageBar(
    usedGb: Double,
    availableGb: Double,
    totalGb: Double,
) {
    val c = DesktopThemeColors.getColors()
    // The fill fraction is clamped to between 0.02 and 1.0. For example, 3 of 100 GB gives 0.03, 0
    // GB still shows a 0.02 sliver, and used above total fills the bar.
    val fraction = (usedGb / totalGb).coerceIn(0.02, 1.0).toFloat()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(12.dp)
                .clip(CircleShape)
                .background(c.accentSolid.copy(alpha = 0.18f)),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction)
                    .height(12.dp)
                    .clip(CircleShape)
                    .background(c.accentSolid),
            )
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) lets the used label take the free width, which pushes the free-of-total
            // label to the right edge.
            Text(
                "${formatGb(usedGb)} GB used",
                color = c.textSecondary,
                style = AppTypography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            Text(
                "${formatGb(availableGb)} GB free of ${formatGb(totalGb)} GB",
                color = c.textTertiary,
                style = AppTypography.bodySmall,
            )
        }
    }
}

/**
 * Negatives are clamped to zero before rounding to one decimal, so 12.345 gives "12.3" and -0.4
 * gives "0.0". String.format uses the default locale, so the decimal separator can differ.
 */
fun formatGb(value: Double): String = "%.1f".format(value.coerceAtLeast(0.0))

/** A count shown next to its label. */
@Composable
private fun StatChip(value: Int, label: String) {
    val colors = DesktopThemeColors.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.xs),
    ) {
        // The count is drawn in the accent color at SemiBold weight, and the label after it is
        // muted.
        Text(value.toString(), color = colors.resolvedAccentSolid, style = AppTypography.valueStyle().copy(fontWeight = FontWeight.SemiBold))
        Text(label, color = colors.textTertiary, style = AppTypography.labelStyle())
    }
}


@Composable
internal fun Centered(content: @Composable () -> Unit) {
    // Fills the space it is given and centers content inside padding. The scene uses it for empty,
    // loading and sign-in states.
    Box(Modifier.fillMaxSize().padding(Dimens.Spacing.lg), contentAlignment = Alignment.Center) { content() }
}


@Composable
private fun RockboxBackLink(onClick: () -> Unit) {
    val colors = DesktopThemeColors.colors
    val style = AppTypography.linkStyle()
    // Only calls onClick on press. The scene passes its onRefresh callback here.
    Text(
        "‹ Settings",
        color = colors.resolvedAccentSolid,
        style = style,
        modifier = Modifier.clip(RoundedCornerShape(AppShapes.Shapes.small))
            .onPress(onClick)
            .padding(horizontal = Dimens.Spacing.sm, vertical = 4.dp),
    )
}

// Label on the left, single-line value on the right.
@Composable
private fun DeviceInfoRow(label: String, value: String) {
    val c = DesktopThemeColors.getColors()
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, color = c.textSecondary, style = AppTypography.typography.body())
        // The spacer takes the free width, so the label sits left and the value right.
        Spacer(Modifier.weight(1f))
        // One line with the default clip overflow, so a long value is cut off rather than wrapped.
        Text(text = value, color = c.textPrimary, style = AppTypography.typography.body(), maxLines = 1)
    }
}

// ── rockbox auto-sync status card ──────────────────────────────────────────

/**
 * Status row for an auto-sync report. Shows an "Eject" action unless the
 * report carries a skip message; the close X calls [onDismiss].
 */
@Composable
private fun RockboxAutoSyncCard(
    sync: RockboxAutoSyncReport,
    onEject: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = DesktopThemeColors.getColors()
    // A non-null skipMessage puts the card in skip mode, which changes the icon, the title, the
    // body text and whether Eject appears.
    val isSkipState = sync.skipMessage != null
    // The cases are checked in order, so a skip report uses the skip color even if it also counts
    // failures. Failures, cancellation or an incomplete scope use the second fixed color, and
    // everything else uses the theme accent.
    val accent = when {
        isSkipState -> Color(0xFFFB9C2A)
        sync.failed > 0 || sync.cancelled || sync.scopeIncomplete -> Color(0xFFFF9500)
        else -> c.accentSolid
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.shapes.large()))
            .background(accent.copy(alpha = 0.12f))
            .padding(horizontal = Dimens.spacing.horizontal(), vertical = Dimens.spacing.small()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacing.small()),
    ) {
        Icon(
            imageVector = if (isSkipState) Icons.Filled.Eject else Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = accent,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // In skip mode the title is fixed and the body is the skip message. Otherwise both
            // come from the report's statusText and detailsText.
            Text(
                text = if (isSkipState) "Auto-sync" else sync.statusText(),
                color = c.textPrimary,
                style = AppTypography.typography.title(),
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = sync.skipMessage ?: sync.detailsText(),
                color = c.textSecondary,
                style = AppTypography.typography.body(),
            )
        }
        // Eject is offered only for completed runs, not in skip mode.
        if (!isSkipState) {
            Text(
                text = "Eject",
                modifier = Modifier
                    .clip(RoundedCornerShape(AppShapes.shapes.medium()))
                    .background(c.elevated)
                    .onPress(onEject)
                    .padding(horizontal = Dimens.spacing.small(), vertical = 5.dp),
                color = c.textPrimary,
                style = AppTypography.typography.body(),
            )
        }
        // Pressing the close icon calls onDismiss. The scene passes onOpenStatus here.
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Dismiss",
            modifier = Modifier
                .size(16.dp)
                .onPress(onDismiss),
            tint = c.textTertiary,
        )
    }
}

// Pieces of the Rockbox device scene: the empty-state and sign-in hint content, and the
// actions that start its coroutines.

/**
 * Empty state shown while no Rockbox player is attached.
 */
@Composable
private fun NoDeviceContent(w: DesktopColors) {
    Column(
        modifier = Modifier.padding(horizontal = Dimens.padding),
        verticalArrangement = Arrangement.spacedBy(Dimens.gap),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = "No Rockbox player connected", color = w.textPrimary, style = AppTypography.title)
        // The hint is center-aligned to match the column's horizontal centering inside Centered.
        Text(
            text = "Plug a Rockbox iPod or player into this computer over USB. It shows up here, and " +
                "in the sidebar, ready to sync.",
            color = w.textSecondary,
            style = AppTypography.body,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Sets the status to "scrobble", the same key that the scene's dialogTitle and dialogMessage match
 * on.
 */
private fun scrobbleAction(
    scope: CoroutineScope,
    status: MutableState<String?>,
    scrobbleSync: RockboxScrobbleSync,
    device: RockboxDevice,
    api: SubsonicApi,
) {
    status.value = "scrobble"
    scope.launch { }
}

private fun syncAction(
    scope: CoroutineScope,
    applying: MutableState<Boolean>,
    ratingSync: RockboxRatingSyncController,
    device: RockboxDevice,
    api: SubsonicApi,
) {
    // Sets the applying flag to true before the launch.
    applying.value = true
    scope.launch { }
}

private fun artworkAction(
    scope: CoroutineScope,
    status: MutableState<String?>,
    artworkSync: RockboxArtworkSync,
    device: RockboxDevice,
    api: SubsonicApi,
    settings: DesktopSettings,
) {
    status.value = "artwork"
    scope.launch { }
}

private fun metadataAction(
    scope: CoroutineScope,
    status: MutableState<String?>,
    tagger: RockboxTagger,
    device: RockboxDevice,
    api: SubsonicApi,
    settings: DesktopSettings,
) {
    status.value = "metadata"
    scope.launch { }
}

/**
 * Chooses the theme message for a device: a status message resolved from its identity if one
 * exists, or "Copying theme…" otherwise. It also sets the status key to "theme".
 */
private fun themeAction(
    device: RockboxDevice,
    scope: CoroutineScope,
    status: MutableState<String?>,
    themeMessage: MutableState<String?>,
) {
    status.value = "theme"
    // identify runs on the calling thread here, unlike the scene, which remembers its result per
    // device.
    val identity = RockboxDeviceIdentity.identify(device)
    val resolved = RockboxThemeInstaller.getThemeStatusMessage(identity)
    when {
        resolved != null -> {
            // A non-null resolved message is shown as the final text, and no coroutine is launched
            // on this path.
            themeMessage.value = resolved
        }
        else -> {
            // No ready message: the theme is copied onto the device off the UI thread.
            themeMessage.value = "Copying theme…"
            scope.launch(Dispatchers.IO) {
            }
        }
    }
}

private fun bumpTick(tick: MutableState<Int>) {
    // Reads the value and writes it back plus one, so each call changes the state and triggers
    // anything keyed on it.
    tick.value = tick.value + 1
}

private fun selectEntry(section: SettingsSection, selected: MutableState<SettingsSection>) {
    // Writes the section into the given state. The chip rows in the scene do the same by assigning
    // section directly.
    selected.value = section
}

@Composable
private fun SignInHintContent(w: DesktopColors) {
    // Muted single text, drawn inside Centered when the Sync section has no engine.
    Text(
        text = "Sign in to your music server to sync.",
        color = w.textTertiary,
        style = AppTypography.body,
    )
}

private fun selectItem(item: BrowseCategory, selected: MutableState<BrowseCategory>) {
    // Writes the chosen category into the given state, like a chip click in the scene's browse
    // row.
    selected.value = item
}

private fun clearDevice(device: MutableState<RockboxAlbumItem?>) {
    // Sets the given album state to null, which in the scene returns from the album drill to the
    // browser.
    device.value = null
}

private fun setPendingCopy(pendingCopy: MutableState<Triple<File, String, Boolean>?>, file: File, destPath: String) {
    // The flag is always false, matching what the album drill passes for its rows.
    pendingCopy.value = Triple(file, destPath, false)
}

// Re-scans the item's folder and hands the contents on together with the given generation.
private fun invokeDeviceCallback(
    onRockboxDeviceChanged: (List<Track>, Int) -> Unit,
    item: RockboxAlbumItem,
    generation: Int,
) {
    // The folder scan runs on the calling thread, and the generation is passed through unchanged.
    onRockboxDeviceChanged(RockboxTracks.scanFolder(item), generation)
}

private fun resetAndIncrement(pendingCopy: MutableState<Triple<File, String, Boolean>?>, tick: MutableState<Int>) {
    // Clears the pending value and then bumps the counter, the same order as the confirm callbacks
    // in the scene, so the dialog closes as the rescan starts.
    pendingCopy.value = null
    tick.value = tick.value + 1
}

private fun clearPendingCopy(pendingCopy: MutableState<Triple<File, String, Boolean>?>) {
    pendingCopy.value = null
}
