package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import app.renlevo.desktop.rockbox.RockboxRatingSync
import app.renlevo.desktop.rockbox.RockboxTagger
import app.renlevo.desktop.rockbox.RockboxArtworkFinder
import app.renlevo.desktop.rockbox.RockboxAlbumItem
import app.renlevo.desktop.rockbox.RockboxDeviceIdentity
import app.renlevo.desktop.rockbox.RockboxDeviceContents
import app.renlevo.desktop.rockbox.RockboxSettingsUpdate
import app.renlevo.desktop.rockbox.AutoSyncReport
import app.renlevo.desktop.rockbox.RockboxCapacity
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.data.AppDirectories
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.clickableWithCursor

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    autoReport: AutoSyncReport? = null,
    onOpenStatus: () -> Unit = {},
    onRatings: (suspend (String, Int) -> Unit)? = null,
) {
    val colors = DesktopThemeColors.current
    if (device == null) {
        Box(Modifier.fillMaxSize()) {
            onRefresh?.let {
                Box(Modifier.padding(Dimens.xLarge)) {
                    BackButton(it)
                }
            }
            CenteredPanel {
                Text("No device connected", color = colors.textMuted)
            }
        }
        return
    }

    var contents by remember(device) { mutableStateOf<RockboxDeviceContents?>(null) }
    var capacity by remember(device) { mutableStateOf(RockboxCapacity()) }
    var loading by remember(device) { mutableStateOf(true) }
    var refreshKey by remember(device) { mutableStateOf(0) }
    // Re-read capacity and contents whenever the device changes or Refresh is pressed.
    LaunchedEffect(device, refreshKey) {
        loading = true
        capacity = withContext(Dispatchers.IO) { device.readCapacity() }
        contents = withContext(Dispatchers.IO) { device.scanContents() }
        loading = false
    }
    var category by remember(device) { mutableStateOf(BrowseCategory.ALBUMS) }
    var section by remember(device) { mutableStateOf(SettingsSection.GENERAL) }
    var autoSyncChecked by remember(device) { mutableStateOf(false) }
    // Opens the Sync section once per device when the device asks for it.
    LaunchedEffect(device) {
        // The flag and this effect are both keyed on device, so the profile check runs once for
        // each device. Later section changes made by the user are not overridden.
        if (autoSyncChecked) return@LaunchedEffect
        autoSyncChecked = true
        val openSync = withContext(Dispatchers.IO) { device.hasSyncProfile() }
        if (openSync) {
            section = SettingsSection.SYNC
        }
    }
    var selectedAlbum by remember(device) { mutableStateOf<RockboxAlbumItem?>(null) }
    // Holds the file, the display name and a flag for the pending copy. The album view always
    // passes false for the flag; only the browser can set it.
    var pendingCopy by remember(device) { mutableStateOf<Triple<File, String, Boolean>?>(null) }
    // Jobs launched here are cancelled when the scene leaves composition, including header tasks
    // that are still running.
    val scope = rememberCoroutineScope()
    // A new sync object is made for each device, but the scrobble file path is the same for all of
    // them, so state in that file is shared across players.
    val scrobbleSync = remember(device) {
        RockboxScrobbleSync(AppDirectories.appDataDir().resolve("rockbox-scrobbles.json").toFile())
    }
    val artworkFinder = remember(device) { RockboxArtworkFinder() }
    val tagger = remember(device) { RockboxTagger() }
    val scrobbleProgress by scrobbleSync.progress.collectAsState()
    val ratingSync = remember(device) { RockboxRatingSync() }
    var showRatingReview by remember(device) { mutableStateOf(false) }
    val artworkProgress by artworkFinder.progress.collectAsState()
    val metadataProgress by tagger.progress.collectAsState()
    var themeResult by remember(device) { mutableStateOf<String?>(null) }
    // Key of the running header task: "artwork", "metadata", "scrobble" or "theme".
    var activeTask by remember(device) { mutableStateOf<String?>(null) }

    val dialogTitle = when (activeTask) {
        "artwork" -> "Find artwork"
        "metadata" -> "Fix metadata"
        "scrobble" -> "Sync scrobbles"
        "theme" -> "Install theme"
        else -> ""
    }
    // A null message keeps the dialog hidden. A task's dialog therefore appears only once it has
    // reported progress. For "theme", it appears only when installTheme returns.
    val dialogMessage = when (activeTask) {
        "artwork" -> artworkProgress?.let { p ->
            if (p.done) p.message else "Finding artwork: ${p.current} ${p.processed}/${p.total}"
        }
        "metadata" -> metadataProgress?.let { p ->
            if (p.done) p.message else "Fixing metadata: ${p.current} ${p.processed}/${p.total}"
        }
        "scrobble" -> scrobbleProgress?.let { p ->
            if (p.done) {
                p.message + " Navidrome forwards these to Last.fm / ListenBrainz per your own server config."
            } else {
                "Syncing scrobbles: ${p.current} ${p.processed}/${p.total}"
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
            onRefresh?.let { BackButton(it) }
            autoReport?.let { AutoSyncBanner(it, onEject, onOpenStatus) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "On this player",
                    Modifier.weight(1f),
                    color = colors.text,
                    style = AppTypography.title,
                )
                if (api != null) {
                    ToolbarButton(Icons.Filled.Refresh, "Sync scrobbles") {
                        activeTask = "scrobble"
                        scope.launch { scrobbleSync.sync(device, api) }
                    }
                    Box(Modifier.size(Dimens.small))
                    if (onRatings != null) {
                        ToolbarButton(Icons.Filled.Refresh, "Sync ratings") {
                            // The review dialog opens right away, while load is still running in
                            // the background.
                            showRatingReview = true
                            scope.launch { ratingSync.load(device, api) }
                        }
                        Box(Modifier.size(Dimens.small))
                    }
                    ToolbarButton(Icons.Filled.Refresh, "Find artwork") {
                        activeTask = "artwork"
                        scope.launch { artworkFinder.run(device, api, settings) }
                    }
                    Box(Modifier.size(Dimens.small))
                    ToolbarButton(Icons.Filled.Refresh, "Fix metadata") {
                        activeTask = "metadata"
                        scope.launch { tagger.run(device, api, settings) }
                    }
                    Box(Modifier.size(Dimens.small))
                }
                ToolbarButton(Icons.Filled.Refresh, "Install theme") {
                    activeTask = "theme"
                    // Clear any earlier result so the dialog waits for this install instead of
                    // showing the previous message at once.
                    themeResult = null
                    scope.launch { themeResult = withContext(Dispatchers.IO) { device.installTheme() } }
                }
                Box(Modifier.size(Dimens.small))
                onDisconnect?.let {
                    ToolbarButton(Icons.Filled.LinkOff, "Disconnect", it)
                    Box(Modifier.size(Dimens.small))
                }
                ToolbarButton(Icons.Filled.Eject, "Eject", onEject)
                Box(Modifier.size(Dimens.small))
                // Changing the key restarts the capacity and contents read in the effect above.
                ToolbarButton(Icons.Filled.Refresh, "Refresh") { refreshKey++ }
            }
            // Read once for each device. If it returns null, no identity rows are shown.
            val identity = remember(device) { RockboxDeviceIdentity.read(device) }
            identity?.let { id ->
                InfoRow("Manufacturer", id.manufacturer)
                InfoRow("Model", id.model)
                InfoRow("Screen", id.screen)
                id.serial?.takeIf { it.isNotBlank() }?.let { InfoRow("Serial", it) }
                id.firmware?.takeIf { it.isNotBlank() }?.let { InfoRow("Rockbox", it) }
            }
            // The bar is hidden when total is not positive.
            if (capacity.total > 0.0) {
                CapacityBar(capacity.used, capacity.free, capacity.total)
            }
            contents?.let { c ->
                Row(horizontalArrangement = Arrangement.spacedBy(Dimens.large)) {
                    CountStat(c.songs.size, "songs")
                    CountStat(c.albums.size, "albums")
                    CountStat(c.artists.size, "artists")
                    CountStat(c.playlists.size, "playlists")
                }
            }
        }

        Row(
            Modifier.padding(horizontal = Dimens.xLarge),
            horizontalArrangement = Arrangement.spacedBy(Dimens.small),
        ) {
            SettingsSection.entries.forEach { s ->
                val selected = s == section
                Text(
                    s.label,
                    Modifier
                        .clip(RoundedCornerShape(AppShapes.chip))
                        .background(if (selected) colors.selected else colors.background)
                        .clickableWithCursor { section = s }
                        .padding(horizontal = Dimens.medium, vertical = 6.dp),
                    color = if (selected) colors.text else colors.textMuted,
                    style = AppTypography.label,
                )
            }
        }

        // The Sync section takes the place of both the browse chips and the browser. The sync tab
        // needs both a server API and a sync activity.
        if (section == SettingsSection.SYNC) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                if (api != null && sync != null) {
                    RockboxSyncTab(
                        device, api, sync, syncText, syncText2, syncLabel, settings,
                        onSettingsChange, syncMessages,
                    )
                } else {
                    CenteredPanel {
                        Text("Connect to a server to sync this player", color = colors.textMuted)
                    }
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
                        c.label,
                        Modifier
                            .clip(RoundedCornerShape(AppShapes.chip))
                            .background(if (selected) colors.selected else colors.background)
                            .clickableWithCursor { category = c }
                            .padding(horizontal = Dimens.medium, vertical = 6.dp),
                        color = if (selected) colors.text else colors.textMuted,
                        style = AppTypography.label,
                    )
                }
            }
            // Copied to a local so the smart cast to non-null holds inside this branch.
            val album = selectedAlbum
            if (album == null) {
                // The loading text replaces the browser only; an open album stays on screen during
                // a refresh.
                if (loading) {
                    CenteredPanel {
                        Text("Reading device…", color = colors.textMuted)
                    }
                } else {
                    contents?.let { c ->
                        DeviceBrowser(
                            category,
                            c,
                            device,
                            onSyncComplete,
                            { selectedAlbum = it },
                            { file, name, flag -> pendingCopy = Triple(file, name, flag) },
                        )
                    }
                }
            } else {
                AlbumDetail(
                    album,
                    { selectedAlbum = null },
                    { file, name -> pendingCopy = Triple(file, name, false) },
                    onSyncComplete?.let { play -> { index: Int -> play(album.tracks, index) } },
                )
                pendingCopy?.let { (file, name, flag) ->
                    CopyToDeviceDialog(
                        file, name, flag, device, sync,
                        {
                            pendingCopy = null
                            // Rescan after a successful copy so the counts and lists include the
                            // new file.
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
            // Both copy dialogs read the same pendingCopy, so the selectedAlbum check makes sure
            // only one of them is shown.
            CopyToDeviceDialog(
                file, name, flag, device, sync,
                {
                    pendingCopy = null
                    refreshKey++
                },
                { pendingCopy = null },
            )
        }
    }

    // The review dialog needs both a server API and a ratings callback. If either is missing,
    // setting showRatingReview does nothing visible.
    if (showRatingReview && api != null && onRatings != null) {
        RatingReviewDialog(
            ratingSync,
            { decision -> scope.launch { ratingSync.apply(decision, api, onRatings) } },
            {
                // reset is called before the dialog hides, so the next "Sync ratings" starts from
                // a new load.
                ratingSync.reset()
                showRatingReview = false
            },
        )
    }

    // Confirm and dismiss share one handler. Closing only clears activeTask and themeResult; the
    // launched task is not cancelled and keeps running.
    dialogMessage?.let { message ->
        val close = {
            activeTask = null
            themeResult = null
        }
        InfoDialog(dialogTitle, message, "Close", close, close)
    }
}
