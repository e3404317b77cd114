package app.renlevo.desktop

import androidx.compose.foundation.Image
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Healing
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import app.renlevo.android.model.DeepLinkAction
import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.TimeDisplayMode
import app.renlevo.desktop.data.AppDirectories
import app.renlevo.desktop.data.LaunchFlagFile
import app.renlevo.desktop.data.WindowFrame
import app.renlevo.desktop.data.WindowFrameStore
import app.renlevo.desktop.licensing.LicenseManager
import app.renlevo.desktop.licensing.LicenseStatus
import app.renlevo.desktop.scenes.connectRemoteName
import app.renlevo.desktop.scenes.LocalSourceSelector
import app.renlevo.desktop.scenes.SourceSelector
import app.renlevo.desktop.scenes.LicenseGate
import app.renlevo.desktop.scenes.LibraryDoctorWindowPage
import app.renlevo.desktop.librarydoctor.SettingsStore as LibraryDoctorSettings
import app.renlevo.desktop.scenes.LicenseWall
import app.renlevo.desktop.scenes.NowPlayingBar
import app.renlevo.desktop.scenes.QualityBadgeInfo
import app.renlevo.desktop.scenes.UpNextPanel
import app.renlevo.desktop.scenes.QueueActions
import app.renlevo.desktop.scenes.NowPlayingCover
import app.renlevo.desktop.scenes.NowPlayingSceneComposables
import app.renlevo.desktop.scenes.PanelTab
import app.renlevo.desktop.scenes.AudioPathPopover
import app.renlevo.desktop.scenes.seedSourceLabel
import app.renlevo.desktop.scenes.BarAction
import app.renlevo.desktop.scenes.LocalPlaybackSpeedState
import app.renlevo.desktop.scenes.MenuEntry
import app.renlevo.desktop.scenes.NowPlayingBarComposables
import app.renlevo.desktop.scenes.PlayerLayout
import app.renlevo.desktop.scenes.sleepTimerItems
import app.renlevo.desktop.scenes.LyricsPanel
import app.renlevo.desktop.scenes.loadCoverImage
import app.renlevo.desktop.scenes.TrialReminder
import app.renlevo.desktop.scenes.WhatsNewSheet
import app.renlevo.desktop.scenes.MetadataCorrectionDialog
import app.renlevo.desktop.system.DesktopTextScaleRoot
import app.renlevo.desktop.system.LinuxScreenReaderBridge
import app.renlevo.desktop.system.MprisRaise
import app.renlevo.desktop.system.UiScale
import app.renlevo.desktop.system.WindowRect
import app.renlevo.desktop.system.fitWithin
import app.renlevo.desktop.system.frameToSave
import app.renlevo.desktop.system.placeWithin
import app.renlevo.desktop.system.usableScreen
import app.renlevo.desktop.system.usableScreenArea
import app.renlevo.desktop.tui.InstanceLock
import app.renlevo.desktop.update.UpdateCardHost
import app.renlevo.desktop.update.UpdateChecker
import java.awt.Desktop
import java.net.URI
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Opens the main window and runs until it is quit; [plain] opens it without Frosted Glass, and
 * [pending] is a command line command to carry out once it is up. One RenleVo per account: a
 * second start leaves the first alone, and [alreadyRunning] answers its command.
 */
internal fun runWindow(plain: Boolean, pending: DeepLinkAction?, alreadyRunning: (DeepLinkAction) -> Int): Int {
    AppDirectories.migrateLayout()
    when (val lock = InstanceLock.acquire()) {
        is InstanceLock.LockState.AlreadyRunning -> {
            pending?.let { return alreadyRunning(it) }
            // The running one's window comes up instead (MPRIS Raise).
            if (MprisRaise.raiseRunningWindow()) return 0
            val who = lock.pid?.let { " (pid $it)" }.orEmpty()
            System.err.println("RenleVo is already running on this account$who.")
            return 0
        }
        InstanceLock.LockState.Acquired -> Unit
    }
    // Before the toolkit starts: the display scale and, where asked for, the screen reader bridge.
    UiScale.applyBeforeToolkit()
    LinuxScreenReaderBridge.applyBeforeToolkit()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val vm = DesktopViewModel(scope)
    vm.start()
    vm.resume()
    // A frosted launch leaves this flag until it closes cleanly; found at start, the last one was
    // killed, so this one opens opaque.
    val killedLastTime = LaunchFlagFile.exists()
    try {
        application(exitProcessOnExit = false) {
            MainApplication(vm, WindowFrameStore(), plain, killedLastTime, pending)
        }
    } finally {
        runCatching { vm.setActive(false) }
        runCatching { vm.outputs.close() }
        scope.cancel()
        LaunchFlagFile.delete()
        InstanceLock.release()
    }
    return 0
}

@Composable
private fun ApplicationScope.MainApplication(
    vm: DesktopViewModel,
    store: WindowFrameStore,
    plain: Boolean,
    killedLastTime: Boolean,
    pending: DeepLinkAction?,
) {
    val settings by vm.settingsStore.state.collectAsState()
    val windowState = rememberWindowState(
        placement = WindowPlacement.Floating,
        size = remember { savedSize(store.load()) },
        position = remember { savedPosition(store.load()) },
    )
    val visible = remember { mutableStateOf(!settings.startMinimizedToTray) }
    val focus = remember { mutableStateOf(false) }
    val raise = remember { mutableStateOf(0) }
    val frosted = remember { !plain && !killedLastTime && settings.frostedWindow }
    val showWindow = remember { ShowMainWindowAction(windowState, true, visible, focus, raise) }
    val quit = remember { SaveFrameAndExitAction(vm, this, windowState, store) }
    val close = remember { CloseMainWindowAction(vm, windowState, this, store, visible) }
    if (settings.showTrayIcon) RenleVoTray(this, vm, onOpen = showWindow, onQuit = quit)
    // The update check (Windows builds only: UpdateChecker.create says) offers a newer version in a card.
    val updateScope = rememberCoroutineScope()
    val updater = remember { UpdateChecker.create(updateScope, "1.0.95")?.also { it.start() } }
    Window(
        onCloseRequest = close,
        state = windowState,
        visible = visible.value,
        title = "RenleVo",
        undecorated = true,
        transparent = frosted,
        onPreviewKeyEvent = PrimaryKeyFilter,
    ) {
        val windowRef = remember { AtomicReference<java.awt.Window?>(null) }
        LaunchedEffect(Unit) {
            if (frosted) LaunchFlagFile.create()
            MainWindowSetup(windowRef, this@Window).runSuspend()
            WindowPlacementRescue(this@Window, windowState).runSuspend()
        }
        LaunchedEffect(raise.value) { WindowFocusRequester(windowRef, raise)() }
        LaunchedEffect(Unit) { MinimizedWindowWatchdog(windowState, visible)() }
        LaunchedEffect(Unit) {
            FrostedGlassNotice(notify = (plain || killedLastTime) && settings.frostedWindow, plain, vm)()
        }
        LaunchedEffect(Unit) { DeepLinkReplyPrinter(pending, vm).runSuspend() }
        // The OS media controls (MPRIS): Raise shows this window, Quit saves its frame and exits.
        LaunchedEffect(Unit) { SessionLauncher(vm, this, onOpen = showWindow, onClose = quit).launchSession() }
        // What's New: VersionCheckEffect decides; the sheet opens on shownFlag after an update.
        val whatsNewDismissed = remember { mutableStateOf(false) }
        val whatsNewShown = remember { mutableStateOf(false) }
        val settingsState = vm.settingsStore.state.collectAsState()
        LaunchedEffect(Unit) { VersionCheckEffect(vm, whatsNewDismissed, whatsNewShown, settingsState).runIn(this) }
        DisposableEffect(Unit) {
            val listener = ActivationListener(vm)
            window.addWindowListener(listener)
            WindowListenerDisposer(this@Window, listener)
        }
        // The artwork look and its tint, which Now Playing's backdrop follows (ArtworkLookState).
        CompositionLocalProvider(LocalTransparentBackground provides frosted,
            LocalArtworkLook provides ArtworkLookState(settings.artworkLookRaw, settings.artworkTintStrength, settings.artworkTreatment),
            app.renlevo.desktop.scenes.LocalQualityBadgeEnabled provides settings.showQualityInSongLists,
            // The album tiles' quality badge (Settings' showQualityInAlbumGrids) over the server's albums.
            app.renlevo.desktop.scenes.LocalLosslessEnabled provides settings.showQualityInAlbumGrids,
            app.renlevo.desktop.scenes.LocalCurrentRecord provides remember(vm) { ServerAlbumDetailSource(vm) },
            LocalSummaryStyle provides settings.albumTitleDisplay) {
            RenleVoDesktopTheme(dark = prefersDark(settings.appearance.name), accentHex = settings.accentHex) {
                RenleVoWindowComposables.renleVoWindowContent { modifier, _ ->
                    val colors = DesktopThemeColors.current
                    // Frosted Glass: the window itself is transparent and the canvas lets the desktop
                    // show through a little.
                    val canvas = if (frosted) colors.canvasOpaque.copy(alpha = 0.86f) else colors.canvasOpaque
                    Box(modifier.fillMaxSize().clip(RoundedCornerShape(if (frosted) 10.dp else 0.dp)).background(canvas)) {
                        Column(Modifier.fillMaxSize()) {
                            AppTitleBar(windowState, onClose = close, transparent = frosted)
                            Box(Modifier.weight(1f).fillMaxWidth()) {
                                // The text size of Settings (percent) zooms the text below the title bar.
                                DesktopTextScaleRoot(settings.textSizePercent) {
                                    LicensedContent(vm, onQuit = quit) { SignedInContent(vm, quit) }
                                    UpdateCardHost(updater, onExit = quit)
                                }
                            }
                        }
                        ResizeGrip(windowState, Modifier.align(Alignment.BottomEnd))
                        if (whatsNewShown.value && !whatsNewDismissed.value) WhatsNewSheet { whatsNewDismissed.value = true }
                    }
                }
            }
        }
    }
}

/** The window's content once the licence check passes; a trial shows its reminder once a start. */
@Composable
private fun LicensedContent(vm: DesktopViewModel, onQuit: () -> Unit, content: @Composable () -> Unit) {
    val license = remember { LicenseManager() }
    LaunchedEffect(Unit) { license.startValidation() }
    val status by license.state.collectAsState()
    val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var reminderDismissed by remember { mutableStateOf(false) }
    val submit: (String) -> Unit = { key ->
        scope.launch {
            checking = true
            error = license.activateKey(key)
            checking = false
        }
    }
    // The code names no store address to buy a key at; the button waits for one.
    val buy = {}
    if (LicenseGate.needsLicenseCheck(activated = status.isUsable)) {
        LicenseWall(status, license.instanceId, checking, error, onKeySubmit = submit, onBuy = buy, onQuit = onQuit)
        return
    }
    content()
    val trial = status as? LicenseStatus.Trial
    if (trial != null && !reminderDismissed && !LicenseManager.isLicenseExempt(System.getProperty("os.name"))) {
        TrialReminder(trial.daysLeft, checking, error, onKeySubmit = submit, onBuy = buy, onContinue = { reminderDismissed = true })
    }
}

/** The pairing screen until a server is signed in, then the library. */
@Composable
private fun SignedInContent(vm: DesktopViewModel, onQuit: () -> Unit) {
    val server by vm.serverConfig.collectAsState()
    // Signing in from the pairing screen opens the setup wizard over the library, and so does a
    // start while a setup skipped in another launch still waits.
    // The start that opens a skipped setup clears its pending mark, so it comes back once.
    val setupShown = remember { mutableStateOf(false) }
    var setup by setupShown
    val settings = vm.settingsStore.state.collectAsState()
    LaunchedEffect(Unit) { SetupWizardFirstShow(vm, settings, setupShown).launch(this) }
    if (server == null) {
        androidx.compose.runtime.SideEffect { setup = true }
        var form by remember { mutableStateOf(PairingFormState()) }
        val connecting by vm.connectingState.collectAsState()
        val error by vm.errorFlow.collectAsState()
        PairingScene(
            state = form,
            onStateChange = { form = it },
            onConnect = { vm.connect(form) },
            isConnecting = connecting,
            errorMessage = error,
            onOpenGuide = ::openInBrowser,
        )
        return
    }
    Box {
        LibraryContent(vm, onQuit)
        if (setup) SetupWizard(vm) { setup = false }
    }
}

/** The sidebar of tabs, the current scene on its back stack, the now-playing bar and the side panel; Ctrl+Q runs [onQuit], the window's quit. */
@Composable
private fun LibraryContent(vm: DesktopViewModel, onQuit: () -> Unit) {
    val settings by vm.settingsStore.state.collectAsState()
    val current by vm.destination.collectAsState()
    val backStack: SnapshotStateList<LibraryRoute> = remember { mutableStateListOf() }
    val sidebarFilter = remember { mutableStateOf(false) }
    val detailOpen = remember { mutableStateOf(false) }
    val filterText = remember { mutableStateOf("") }
    val destination = remember { mutableStateOf(current) }
    val openTab = remember { WindowOpenHandler(vm, backStack, sidebarFilter, detailOpen, filterText, destination) }
    val tabs = NavigationTabs.visibleTabs(settings.sidebarOrder, settings.hiddenDestinations)
    val sidePanel = remember { mutableStateOf(SidePanel.NONE) }
    val panelTab = when (sidePanel.value) { SidePanel.QUEUE -> PanelTab.UP_NEXT; SidePanel.LYRICS -> PanelTab.LYRICS; SidePanel.NONE -> PanelTab.NONE }
    val panelContent: @Composable (PanelTab) -> Unit = { tab ->
        Box(Modifier.fillMaxSize().background(DesktopThemeColors.current.chrome)) { SidePanelContent(vm, if (tab == PanelTab.LYRICS) SidePanel.LYRICS else SidePanel.QUEUE) { id ->
            backStack.add(LibraryRoute.ArtistD(app.renlevo.android.model.Artist(id, vm.player.state.value.queue.firstOrNull { it.artistId == id }?.artist.orEmpty()))) } }
    }
    val doctorSettings by vm.libraryDoctor.getSettingsStore().settings.collectAsState()
    val doctorUi by vm.libraryDoctor.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    if (doctorUi.isOpen) {
        LibraryDoctorWindow(vm, onClose = vm.libraryDoctor::closeWorkspace) { albumId ->
            scope.launch { AlbumLoader(vm, { backStack.add(LibraryRoute.AlbumD(it)) }, albumId).run() }
        }
    }
    val rockboxOpen = remember { mutableStateOf(false) }
    val loginDismissed = remember { mutableStateOf(false) }
    val miniPlayer = remember { mutableStateOf(settings.openInMiniPlayerOnLaunch) }
    if (miniPlayer.value) MiniPlayerWindow(vm) { miniPlayer.value = false }
    // A song row being dragged shows under the cursor in its own window until the drop (DragDrop clears NowPlaying).
    val dragged by NowPlaying.state.collectAsState()
    dragged?.let { DragGhostWindow(it, prefersDark(settings.appearance.name), settings.accentHex.orEmpty()) }
    // Keyboard shortcuts (ShortcutBindings, with the settings' overrides) and the command palette,
    // over the player and the tabs.
    ShortcutBindings.overrides = settings.shortcutOverrides
    val palette = remember { mutableStateOf(false) }
    val actions = remember {
        PlayerActions(
            togglePlayPause = { vm.player.togglePlayback() }, next = vm.player::next, previous = vm.player::previous,
            toggleShuffle = vm.player::toggleShuffle, cycleRepeat = vm.player::cycleRepeat,
            goTo = { rockboxOpen.value = false; openTab(it) }, refresh = vm::reloadLibrary,
            loveCurrent = { vm.player.state.value.currentTrack?.let { vm.toggleTrackFavorite(it) } },
            rateCurrent = { stars -> vm.player.state.value.currentTrack?.let { vm.rate(it.id, stars) } },
            back = { backStack.removeLastOrNull() }, toggleMiniPlayer = { miniPlayer.value = !miniPlayer.value },
            toggleCommandPalette = { palette.value = !palette.value }, stop = vm.player::stopPlayback,
            toggleAutoMix = { vm.autoMix.enabled.value = !vm.autoMix.enabled.value },
            biggerText = { resizeActions(vm).bigger?.invoke() }, smallerText = { resizeActions(vm).smaller?.invoke() },
            actualSizeText = { resizeActions(vm).actualSize?.invoke() }, quit = onQuit,
        )
    }
    DisposableEffect(Unit) {
        ShortcutHandlers.keyHandler = { dispatchKeyEvent(it, actions) }
        ShortcutHandlersClearer()
    }
    if (palette.value) CommandPaletteHost(vm, actions, backEnabled = backStack.isNotEmpty()) { palette.value = false }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.weight(1f).fillMaxWidth()) {
            Sidebar(tabs, current, onSelect = { rockboxOpen.value = false; openTab(it) }, onLibraryDoctor = OpenWorkspaceRef(vm.libraryDoctor).takeIf { LibraryDoctorSettings.showInSidebar(doctorSettings) },
                pinnedTags = settings.pinnedTags, onTag = { rockboxOpen.value = false; backStack.clear(); backStack.add(LibraryRoute.AlbumTagValuesD(it)) }) { RockboxSidebarEntry(vm, rockboxOpen); PeersSidebarSection(vm) }
            androidx.compose.foundation.layout.BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
                Column(Modifier.fillMaxSize()) {
                    app.renlevo.desktop.scenes.ConnectionBannerHost(vm, loginDismissed)
                    Box(Modifier.weight(1f)) { if (rockboxOpen.value) RockboxSceneContent(vm) { rockboxOpen.value = false } else SceneContent(vm, current, backStack) }
                }
                RockboxAutoSyncAsk(vm)
                // Listen Together (the output picker opens it): hosting, joining by link or code, and the joined host.
                val playback by vm.player.state.collectAsState()
                app.renlevo.desktop.scenes.ListenTogetherHost(vm.togetherSession, playback.queue, playback.index)
                app.renlevo.desktop.scenes.PlayFromPlaylistHost(vm)
                app.renlevo.desktop.scenes.SongPathHost(vm)
                app.renlevo.desktop.scenes.ToastHost(vm.toasts)
                // A refused sign-in asks for it again (the banner's Retry, once the server is back, lets it ask anew).
                app.renlevo.desktop.scenes.SignInDialogHost(vm, loginDismissed)
                // Pin to Home's row chooser and its New Row… prompt (HomePinMenu's state).
                app.renlevo.desktop.scenes.PinToHomeHost()
                // Lyrics and Up Next as a card over the content (Floating card, the default).
                FloatingSidePanelCard(SidebarLayout.isFloatingVisible(settings.rightPanelStyle, panelTab, detached = false), panelTab, 14.dp,
                    onClose = { sidePanel.value = SidePanel.NONE }, content = panelContent)
            }
            // Or in their own column, the content making room (Docked column).
            DockedSidePanelColumn(SidebarLayout.isDockedVisible(settings.rightPanelStyle, panelTab, detached = false), panelTab, panelContent)
        }
        // A song list's multi-select bar tucks the player bar away while songs are selected.
        if (!app.renlevo.desktop.scenes.OfferVisibilityState.instance.tucked.collectAsState().value) PlayerBar(vm, sidePanel, onArtist = { artist -> rockboxOpen.value = false; backStack.add(LibraryRoute.ArtistD(artist)) },
            onAlbum = { album -> rockboxOpen.value = false; backStack.add(LibraryRoute.AlbumD(album)) }) { miniPlayer.value = !miniPlayer.value }
        app.renlevo.desktop.scenes.SettingsLinkReview(vm.settingsLinks)
    }
}

/** The open side panel: Up Next over the player's queue. */
@Composable
internal fun SidePanelContent(vm: DesktopViewModel, panel: SidePanel, onArtist: ((String) -> Unit)? = null) {
    val playback by vm.player.state.collectAsState()
    // Up Next's History: the Last.fm account's last plays, read again as each song starts.
    val lastFmUser = vm.enrichmentAccounts.collectAsState().value.lastFmUsername
    val history by produceState(emptyList<app.renlevo.desktop.scenes.ScrobbleEntry>(), lastFmUser, playback.currentTrack?.id) {
        val lastFm = vm.lastFmClient()
        value = if (lastFmUser == null || lastFm == null) emptyList() else runCatching { lastFm.fetchScrobbles(lastFmUser, limit = 1) }.getOrDefault(emptyList()).take(10)
            .map { app.renlevo.desktop.scenes.HistoryPlay(it.title, it.artist.orEmpty(), it.album, app.renlevo.desktop.scenes.formatTimeAgo(it.playedAtMs, System.currentTimeMillis()), it.imageUrl) }
    }
    var savingAsPlaylist by remember { mutableStateOf<List<app.renlevo.android.model.Track>?>(null) }
    val scope = rememberCoroutineScope()
    savingAsPlaylist?.let { tracks ->
        app.renlevo.desktop.scenes.TextInputDialog("Save as Playlist", "Save", vm.savedQueueDefaultName(), onConfirm = { name ->
            savingAsPlaylist = null
            scope.launch { vm.currentApi?.let { api -> runCatching { api.createPlaylist(name, tracks.map { it.id }) }.onFailure { vm.setErrorMessage(it.message) } }; vm.refreshPlaylists() }
        }, onDismiss = { savingAsPlaylist = null })
    }
    when (panel) {
        SidePanel.QUEUE -> CompositionLocalProvider(
            LocalSourceSelector provides SourceSelector({ vm.settingsStore.state.value.autoMixSource }, SetAutoMixSourceRef(vm)),
        ) { UpNextPanel(
            displayList = playback.queue,
            currentIndex = playback.index,
            artwork = { coverArt, modifier -> loadCoverImage(vm.coverUrlFor(coverArt, 80))?.let { Image(it, null, modifier, contentScale = ContentScale.Crop) } },
            onPlayAt = vm.player::playIndex,
            onRemoveAt = vm.player::removeQueueItem,
            onReorder = vm.player::moveQueueItem,
            onClearQueue = vm.player::clearQueue,
            mix = playback.playlistMixInUpNext,
            onMixClick = vm.player::stopPlaylistMix,
            // A row's menu: Play Next moves the row up to follow the playing song; Add to Playlist asks which playlist.
            onPlayNext = { t -> vm.player.state.value.let { s -> s.queue.withIndex().firstOrNull { it.index > s.index && it.value == t }?.let { vm.player.moveQueueItem(it.index, s.index + 1) } } },
            onAddToPlaylist = { app.renlevo.desktop.scenes.TrackListCallbacks.onAddToPlaylistTracks?.invoke(listOf(it)) },
            onArtistClick = onArtist,
            countLabel = "${(playback.queue.size - playback.index - 1).coerceAtLeast(0)} tracks",
            autoMixEnabled = vm.autoMix.enabled.collectAsState().value,
            onAutoMixToggle = { vm.autoMix.enabled.value = !vm.autoMix.enabled.value },
            autoMixSeedLabel = seedSourceLabel(vm.settingsStore.state.collectAsState().value.autoMixSource),
            // The panel hands this flag to ListWindower.tailAfter as its `shuffled`: a shuffled queue keeps no order for Save.
            isShuffled = playback.shuffleEnabled,
            isSmartShuffle = SmartShuffleSuggestionReference(playback),
            // Save: a press saves the queue as a new playlist; its menu also keeps the queue or resumes a saved one.
            onSaveAsPlaylist = { savingAsPlaylist = it },
            // Show more opens the whole history: Recently Played, whose Tracks tab lists the scrobbles.
            scrobbleEntries = history,
            onOpenScrobbles = { vm.navigate(NavDestination.RECENTLY_PLAYED) },
            queueActions = QueueActions({ playback.queue.isNotEmpty() }, { vm.activeServerId() != null },
                { vm.navigate(NavDestination.SAVED_QUEUES) }, { vm.navigate(NavDestination.SAVED_QUEUES) }),
        ) }
        SidePanel.LYRICS -> {
            val settings by vm.settingsStore.state.collectAsState()
            val track = playback.currentTrack
            val lyrics by produceState<Lyrics?>(null, track?.id) {
                value = track?.let { vm.fetchLyrics(it) } ?: Lyrics()
                // A Refresh Lyrics of this song shows what it found.
                app.renlevo.android.api.LyricsRepository.refreshFlow.collect { if (it.trackId == track?.id) value = it.lyrics }
            }
            LyricsPanel(lyrics, vm.player::livePositionMs, { vm.player.seekTo(it) }, settings.lyricsAnimationSpeed, settings.karaoke, settings.lyricsSecondaryLine, settings.lyricsTextSize)
        }
        else -> Unit
    }
}


/** The Now Playing view: the playing track's cover and names, with its lyrics or Up Next beside. */
@Composable
private fun NowPlayingView(vm: DesktopViewModel) {
    val playback by vm.player.state.collectAsState()
    val volume by vm.player.volume.collectAsState()
    var panel by remember { mutableStateOf(PanelTab.NONE) }
    val track = playback.currentTrack
    val colors = DesktopThemeColors.current
    CompositionLocalProvider(LocalPlaybackSpeedState provides rememberPlaybackSpeedPanel(vm)) {
        NowPlayingSceneComposables.nowPlayingSceneContent()
        NowPlayingCover(
            cover = { modifier, size ->
                Column(modifier.padding(Dimens.pagePadding), horizontalAlignment = Alignment.CenterHorizontally) {
                    val image = track?.coverArtId?.let { loadCoverImage(vm.coverUrlFor(it, 600)) }
                    Box(Modifier.size(size - Dimens.pagePadding * 2).clip(RoundedCornerShape(AppShapes.cardRadius)).background(colors.elevated)) {
                        image?.let { Image(it, track.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                    }
                    Spacer(Modifier.height(Dimens.large))
                    Text(track?.title ?: playback.radio?.stationName ?: "Nothing playing", color = colors.textPrimary, style = AppTypography.headline, maxLines = 2)
                    track?.let { Text(vm.subtitleFor(it).orEmpty(), color = colors.textSecondary, style = AppTypography.body, maxLines = 1) }
                }
            },
            panel = panel,
            onPanelSelect = { panel = PanelTab.toggle(panel, it) },
            lyricsContent = { SidePanelContent(vm, SidePanel.LYRICS) },
            upNextContent = { SidePanelContent(vm, SidePanel.QUEUE) },
            onClose = { vm.navigate(NavDestination.HOME) },
            // The playing song's cover, blurred behind the view, cross-fades to the next song's.
            overlay = { modifier ->
                CrossfadingBackdropArtwork(track?.coverArtId?.let { vm.coverUrlFor(it, 600) },
                    { url -> ArtworkCache.parseArtworkUrl(url)?.let { (base, px) -> ArtworkCache.getCachedBitmap(base, px) } },
                    { url -> ArtworkCache.parseArtworkUrl(url)?.let { (base, px) -> ArtworkCache.getOrLoadCover(base, px) { _, _ -> url } } },
                    enabled = false, modifier = modifier.blur(50.dp),
                ) { bitmap -> bitmap?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) } }
            },
            volume = volume,
            onVolumeChange = vm.player::setVolume,
        )
    }
}

/** The now-playing bar over the player; its Lyrics and Up Next buttons open and close the side panel. */
@Composable
private fun PlayerBar(vm: DesktopViewModel, sidePanel: MutableState<SidePanel>, onArtist: (app.renlevo.android.model.Artist) -> Unit,
                      onAlbum: (app.renlevo.android.model.Album) -> Unit, onMiniPlayer: () -> Unit) {
    val playbackState = vm.player.state.collectAsState()
    val playback by playbackState
    val volume by vm.player.volume.collectAsState()
    val settings by vm.settingsStore.state.collectAsState()
    val stars by vm.trackStarsState.collectAsState()
    val ratings by vm.ratingOverrides.collectAsState()
    val autoMixOn by vm.autoMix.enabled.collectAsState()
    val stats by vm.trackStats.collectAsState()
    val timerActive by vm.sleepTimerActive.collectAsState()
    val timerEndsAt by vm.sleepTimerEndsAt.collectAsState()
    val endOfTrack by vm.sleepingAtEndOfTrack.collectAsState()
    val scope = rememberCoroutineScope()
    // The playing song under the user's corrections of its names.
    val corrections by vm.metadataCorrectionStore.correctionsFlow.collectAsState()
    val names by vm.artistNameCorrections.corrections.collectAsState()
    val track = remember(playback.currentTrack, corrections, names) { playback.currentTrack?.let { vm.prepareTracks(listOf(it)).single() } }
    val timeDisplay = TimeDisplayMode.entries.firstOrNull { it.name == settings.nowPlayingTimeDisplay } ?: TimeDisplayMode.REMAINING
    // With waveformScrubber on, the seek line draws the waveform of the playing song, once it is on disk.
    val onDisk = vm.downloads.records.collectAsState().value.any { it.trackId == track?.id }
    val waveform by androidx.compose.runtime.produceState<List<Float>?>(null, track?.id, onDisk, settings.waveformScrubber) {
        if (settings.waveformScrubber) WaveformProducer(track, playbackState, vm).producer(this)
    }
    val toggle = { panel: SidePanel -> sidePanel.value = if (sidePanel.value == panel) SidePanel.NONE else panel }
    val speed = rememberPlaybackSpeedPanel(vm)
    val outputsOpen = remember { mutableStateOf(false) }
    val castDevice by vm.castManager.playingOn.collectAsState()
    val jukebox by vm.jukebox.sourceIdFlow.collectAsState()
    val castError by vm.castError.collectAsState()
    if (outputsOpen.value) OutputPicker(vm) { outputsOpen.value = false }
    var correcting by remember { mutableStateOf(false) }
    if (correcting && track != null) androidx.compose.ui.window.Popup(onDismissRequest = { correcting = false }, properties = androidx.compose.ui.window.PopupProperties(focusable = true)) {
        MetadataCorrectionDialog(track.id, track, correction = vm.metadataCorrectionStore.findById(track.id),
            onSave = { scope.launch { MetadataCorrectionSave(vm, it)(this) }; correcting = false }, onDismiss = { correcting = false },
            onRemove = { scope.launch { vm.metadataCorrectionStore.remove(track.id) }; correcting = false })
    }
    // The Audio Path: what the player does with the song playing now, from the source to the output.
    var audioPath by remember { mutableStateOf(false) }
    if (audioPath) AudioPathPopover(vm.badgeStateHolder) { audioPath = false }
    // The bar's More menu: the playback speed popover, correcting the song's names, the mini-player, the Audio Path, the sleep timer.
    val menu = {
        listOf(BarAction(speed.speedLabel) { speed.setMode(PlayerLayout.BAR) }, BarAction("Correct Song…") { correcting = true }, BarAction("Mini Player") { onMiniPlayer() }, BarAction("Audio Path") { audioPath = true }) +
            sleepTimerItems(timerActive, null, vm::cancelSleepTimer, vm::startSleepTimer, vm::startSleepTimerEndOfTrack, includeEndOfTrack = true)
                .filterIsInstance<MenuEntry.Item>().map { BarAction("Sleep timer: ${it.label}", it.onClick) }
    }
    CompositionLocalProvider(LocalPlaybackSpeedState provides speed) {
        Box { NowPlayingBarComposables.nowPlayingBarContent() }
    }
    NowPlayingBar(
        playback = playback,
        title = track?.title ?: playback.radio?.stationName,
        progress = volume,
        onPrevious = vm.player::previous,
        onToggle = { vm.player.togglePlayback() },
        onNext = vm.player::next,
        onSeek = vm.player::seekToFraction,
        onShuffle = CycleShuffleModeRef(vm.player),
        onRepeat = vm.player::cycleRepeat,
        onVolumeChange = vm.player::setVolume,
        onExpand = { toggle(SidePanel.QUEUE) },
        onOpenMiniPlayer = onMiniPlayer,
        artworkUrl = track?.coverArtId?.let { vm.coverUrlFor(it, 80) },
        animateArtworkOnSwipe = settings.library.animateArtworkOnSwipe,
        animateArtworkOnChange = settings.library.animateArtworkOnChange,
        favorite = track != null && stars.isFavorite(track.id, track.isStarred),
        onFavorite = track?.let { { vm.toggleTrackFavorite(it) } },
        visibleControls = settings.barButtons,
        subtitle = track?.let { vm.subtitleFor(it) },
        // Last.fm's listeners of the song (DelayedListenerCountLoader) and the user's plays, in the bar's listener chip.
        listenerStats = stats?.let { s -> s.copy(count = s.count.takeIf { settings.showListenerCounts }, userPlays = s.userPlays.takeIf { settings.showMyPlayCount }) },
        isBuffering = playback.isBuffering,
        timeDisplay = timeDisplay,
        onTimeDisplayToggle = { scope.launch { vm.settingsStore.update { it.copy(nowPlayingTimeDisplay = timeDisplay.toggled().name) } } },
        streamInfo = track?.let { QualityBadgeInfo.create(it, settings.qualityBadgeSettings) },
        badgeStateHolder = vm.badgeStateHolder,
        timerActive = timerActive,
        timerEndsAt = timerEndsAt,
        timerEndOfTrack = endOfTrack,
        onTimerClick = vm::cancelSleepTimer,
        sidePanel = sidePanel.value,
        onLyricsClick = { toggle(SidePanel.LYRICS) },
        onUpNextClick = { toggle(SidePanel.QUEUE) },
        castDevice = castDevice?.name ?: jukebox?.let { "Jukebox" } ?: connectRemoteName(vm.connectSession),
        castStatus = castError,
        onCastClick = { vm.clearCastError(); outputsOpen.value = true },
        menuActions = menu,
        onStop = vm.player::stopPlayback,
        waveform = waveform,
        // The album's link in the artist · album line opens the album's page.
        // AutoMix, as the bar buttons of Settings show it: its tooltip names the source it seeds from.
        autoMixEnabled = autoMixOn,
        onToggleAutoMix = { vm.autoMix.enabled.value = !vm.autoMix.enabled.value },
        autoMixSource = seedSourceLabel(settings.autoMixSource),
        rating = track?.let { ratings.ratingFor(it.id) ?: it.userRating } ?: 0,
        onRate = track?.let { t -> { stars: Int -> vm.rate(t.id, stars) } },
        onOpenAlbum = track?.albumId?.let { id -> { onAlbum(app.renlevo.android.model.Album(id, track.album.orEmpty(), track.artist, track.artistId, track.coverArtId)) } },
        onArtistClick = { id ->
            val name = track?.let { app.renlevo.android.model.ArtistEntryExtractor.getDistinctArtists(it) }?.firstOrNull { it.id == id }?.name
            onArtist(app.renlevo.android.model.Artist(id, name.orEmpty()))
        },
    )
}

@Composable
private fun Sidebar(tabs: List<NavDestination>, selected: NavDestination, onSelect: (NavDestination) -> Unit, onLibraryDoctor: (() -> Unit)? = null,
                    pinnedTags: List<String> = emptyList(), onTag: (String) -> Unit = {}, devices: @Composable () -> Unit = {}) {
    val colors = DesktopThemeColors.current
    androidx.compose.foundation.lazy.LazyColumn(
        Modifier.width(SidebarWidth).fillMaxHeight().background(colors.chrome),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = Dimens.small),
    ) {
        for (section in SidebarSection.entries) {
            val inSection = tabs.filter { it.section == section }
            if (inSection.isEmpty()) continue
            // The gap above the bottom section: two of SidebarComposables' spacing items.
            if (section == SidebarSection.BOTTOM) repeat(2) { item { SidebarComposables.sidebarItemContent(this) } }
            item { Column {
            if (section == SidebarSection.BOTTOM && onLibraryDoctor != null) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = Dimens.small).clip(RoundedCornerShape(AppShapes.row))
                        .desktopClickable(onLibraryDoctor).padding(horizontal = Dimens.small, vertical = 6.dp)
                        .withContentDescription("Library Doctor"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Healing, null, tint = colors.textSecondary, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(Dimens.small))
                    Text("Library Doctor", color = colors.textSecondary, style = AppTypography.body, maxLines = 1)
                }
            }
            for (tab in inSection) {
                val isSelected = tab == selected
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = Dimens.small)
                        .clip(RoundedCornerShape(AppShapes.row))
                        .background(if (isSelected) colors.focused else Color.Transparent)
                        .desktopClickable { onSelect(tab) }
                        .padding(horizontal = Dimens.small, vertical = 6.dp)
                        .withContentDescription(tab.label),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(tab.icon, null, tint = if (isSelected) colors.accentSolid else colors.textSecondary, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(Dimens.small))
                    Text(tab.label, color = if (isSelected) colors.textPrimary else colors.textSecondary, style = AppTypography.body, maxLines = 1)
                }
            }
            // The album tags pinned in Settings, Sidebar, Pinned Tags: each opens the tag's values.
            if (section == SidebarSection.LIBRARY) for (tag in pinnedTags) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = Dimens.small).clip(RoundedCornerShape(AppShapes.row))
                        .desktopClickable { onTag(tag) }.padding(horizontal = Dimens.small, vertical = 6.dp)
                        .withContentDescription(tag),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(app.renlevo.desktop.scenes.tagIcon, null, tint = colors.textSecondary, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(Dimens.small))
                    Text(app.renlevo.android.model.ArtistIndexBuilder.displayName(tag), color = colors.textSecondary, style = AppTypography.body, maxLines = 1)
                }
            }
            } }
        }
        item { devices() }
    }
}

private val SidebarWidth = 220.dp

/** Library Doctor's own window: its page over the view model; an album it names opens in the main window. */
@Composable
private fun LibraryDoctorWindow(vm: DesktopViewModel, onClose: () -> Unit, onOpenAlbum: (String) -> Unit) {
    val settings by vm.settingsStore.state.collectAsState()
    Window(onCloseRequest = onClose, title = "Library Doctor", state = rememberWindowState(size = DpSize(960.dp, 760.dp))) {
        RenleVoDesktopTheme(dark = prefersDark(settings.appearance.name), accentHex = settings.accentHex) {
            Box(Modifier.fillMaxSize().background(DesktopThemeColors.current.canvasOpaque)) {
                LibraryDoctorWindowPage(
                    vm,
                    content = { albumId, modifier -> loadCoverImage(vm.coverUrlFor(albumId, 96))?.let { Image(it, null, modifier, contentScale = ContentScale.Crop) } },
                    onChange = onOpenAlbum,
                )
            }
        }
    }
}

private fun openInBrowser(url: String) {
    runCatching { Desktop.getDesktop().browse(URI(url)) }
}

/**
 * The scene of the sidebar tab [destination], or of the route on top of [backStack] when a tab
 * opened one. Each scene's part fills in its branch as its scenes come into the build.
 */
@Composable
private fun SceneContent(vm: DesktopViewModel, destination: NavDestination, backStack: SnapshotStateList<LibraryRoute>) {
    val route = backStack.lastOrNull()
    when {
        route == null && destination == NavDestination.NOW_PLAYING -> NowPlayingView(vm)
        route == null && destination == NavDestination.GENRES -> {
            val genres by vm.genres.collectAsState()
            app.renlevo.desktop.scenes.GenresScene(
                genres = genres,
                isLoading = false,
                errorMessage = null,
                onGenreClick = { backStack.add(LibraryRoute.GenreD(it)) },
                onRetry = { vm.reloadLibrary() },
            )
        }
        route == null && destination in SettingsSceneTabs -> SettingsSceneContent(vm, destination) { backStack.add(it) }
        !LibrarySceneContent(vm, destination, backStack) -> SceneTitle(route?.let { it::class.simpleName } ?: destination.label)
    }
}

@Composable
private fun SceneTitle(title: String?) {
    val colors = DesktopThemeColors.current
    Text(
        title.orEmpty(),
        color = colors.textPrimary,
        style = AppTypography.headline,
        modifier = Modifier.padding(Dimens.pagePadding),
    )
}

@Composable
private fun prefersDark(appearance: String): Boolean = when (appearance) {
    "LIGHT" -> false
    "SYSTEM", "AUTO" -> systemPrefersDark()
    else -> true
}

/** The saved frame's size, kept on the usable screen; the default size on a first start. */
private fun savedSize(frame: WindowFrame?): DpSize =
    (frame?.let { DpSize(it.width.dp, it.height.dp) } ?: DefaultWindowSize).fitWithin(usableScreen())

/** The saved frame's position, kept on the usable screen; the system's choice on a first start. */
private fun savedPosition(frame: WindowFrame?): WindowPosition {
    val size = savedSize(frame)
    val placed = placeWithin(size, frame?.let { it.x.dp to it.y.dp }, usableScreenArea())
    return placed?.let { (x, y) -> WindowPosition(x, y) } ?: WindowPosition.PlatformDefault
}

/** Writes the window's frame, if it is floating, for the next start. */
private fun saveFrame(windowState: WindowState, store: WindowFrameStore) {
    val position = windowState.position
    val current = if (position is WindowPosition.Absolute) {
        WindowRect(position.x, position.y, windowState.size.width, windowState.size.height)
    } else null
    frameToSave(windowState.placement, current)?.let {
        store.save(WindowFrame(it.x.value, it.y.value, it.width.value, it.height.value))
    }
}

/** Quits: the frame is saved for the next start and the application ends. */
fun saveFrameAndExit(
    viewModel: AppState,
    applicationScope: ApplicationScope,
    windowState: WindowState,
    store: WindowFrameStore,
) {
    saveFrame(windowState, store)
    viewModel.setActive(false)
    applicationScope.exitApplication()
}

/**
 * The window's close button: quits when the settings ask for it; otherwise the frame is saved
 * and the window hides to the tray ([visible] false) where there is one, or is minimised.
 */
fun closeMainWindow(
    viewModel: AppState,
    windowState: WindowState,
    applicationScope: ApplicationScope,
    store: WindowFrameStore,
    visible: MutableState<Boolean>,
) {
    val settings = viewModel.settingsStore.state.value
    if (settings.quitOnWindowClose || !settings.showTrayIcon) {
        saveFrameAndExit(viewModel, applicationScope, windowState, store)
        return
    }
    saveFrame(windowState, store)
    when (CloseBehaviorResolver.resolveCloseAction()) {
        WindowCloseAction.HIDE -> visible.value = false
        WindowCloseAction.MINIMIZE -> windowState.isMinimized = true
    }
}
