/*
 * Routes the library area to a scene and wires each scene to the view model. LibrarySceneContent
 * reads the top of the back stack first and falls back to the sidebar destination. Every route or
 * tab maps to a private composable that loads its data through loaded, which runs one
 * LaunchedEffect per key against vm.currentApi. Track lists pass through corrected so that saved
 * corrections apply, and covers are drawn with ServerCover. Pages push routes onto the shared back
 * stack and pop them with WithBack or a close lambda. The playlist picker and the duplicate prompt
 * live at the top, so every scene's addToPlaylist ends in the same dialogs.
 */
package app.renlevo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.material3.Text
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import app.renlevo.desktop.scenes.albumGridItem
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.renlevo.android.model.AlbumGroup
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumDecades
import app.renlevo.android.model.AlbumSortType
import app.renlevo.android.model.RecordLabelEntry
import app.renlevo.android.model.RecordLabelIndex
import app.renlevo.android.model.Track
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import app.renlevo.android.model.Artist
import app.renlevo.desktop.scenes.AlbumPage
import app.renlevo.desktop.scenes.AlphabetIndexRailOverlay
import app.renlevo.desktop.scenes.ContinuePrompt
import app.renlevo.desktop.scenes.ResumePointResolver
import app.renlevo.desktop.scenes.AlbumsScene
import app.renlevo.desktop.scenes.ArtistAllSongsPlaceholders
import app.renlevo.desktop.scenes.ArtistAppearsOnSongsComposables
import app.renlevo.desktop.scenes.ArtistPage
import app.renlevo.desktop.scenes.GenreFilterStrip
import app.renlevo.desktop.scenes.ArtistsScene
import app.renlevo.desktop.scenes.DirectoriesScene
import app.renlevo.desktop.scenes.HomeScene
import app.renlevo.desktop.scenes.HomeSection
import app.renlevo.desktop.scenes.PlaylistDetailScene
import app.renlevo.desktop.scenes.PlaylistPickerDialog
import app.renlevo.desktop.scenes.PlaylistsScene
import app.renlevo.desktop.scenes.HomeShelf
import app.renlevo.desktop.scenes.ShelfKind
import app.renlevo.desktop.scenes.SongsTable
import app.renlevo.desktop.scenes.SongsTableState
import app.renlevo.desktop.scenes.DirectoryCrumb
import app.renlevo.desktop.scenes.DirectoryFolder
import app.renlevo.desktop.scenes.DirectoryKind
import app.renlevo.desktop.scenes.RecordLabelAlbumsScene
import app.renlevo.desktop.scenes.RecordLabelsScene
import app.renlevo.desktop.scenes.YearAlbumsScene
import app.renlevo.desktop.scenes.YearsScene

/**
 * The library-browsing scenes: the scene of the route on top of [backStack], or of the sidebar
 * tab [destination] when no route is open. False when neither is one of these scenes.
 */
@Composable
internal fun LibrarySceneContent(
    vm: DesktopViewModel,
    destination: NavDestination,
    backStack: SnapshotStateList<LibraryRoute>,
): Boolean {
    // Opening a route pushes it onto the stack. The when below shows backStack.lastOrNull(), so
    // the new route's scene replaces the current one on the next composition.
    val open: (LibraryRoute) -> Unit = { backStack.add(it) }
    val server by vm.serverConfig.collectAsState()
    // Keyed on the server config, so signing in to another server reloads the home pins and sets
    // the HomePinMenu callbacks again. These are shared properties of HomePinMenu, so the
    // composition that ran this effect last decides what the pin menus read and call.
    LaunchedEffect(server) {
        vm.loadHomePins()
        app.renlevo.desktop.scenes.HomePinMenu.pinsProvider = { vm.homePins.value }
        app.renlevo.desktop.scenes.HomePinMenu.pinAction = { pin, row -> vm.pinToHome(pin.inRow(row), pin.id) }
        app.renlevo.desktop.scenes.HomePinMenu.kindAction = { kind, id -> vm.unpinFromHome(kind, id) }
    }
    val scope = rememberCoroutineScope()
    // Non-null while the playlist picker is open. It holds the tracks to add and the label the
    // picker shows for them.
    var adding by remember { mutableStateOf<Pair<List<Track>, String>?>(null) }
    var newSmart by remember { mutableStateOf<app.renlevo.android.model.SmartPlaylist?>(null) }
    val recentSearches = remember { androidx.compose.runtime.mutableStateListOf<String>() }
    // Every scene's Add to Playlist goes through this lambda, which only opens the picker; the add
    // itself starts in onPick.
    val addToPlaylist: (List<Track>, String) -> Unit = { tracks, label -> adding = tracks to label }
    // Adding to a playlist: the session under way, and the playlist that asks about songs it holds.
    val editSession = remember { mutableStateOf<app.renlevo.android.model.PlaylistEditSession?>(null) }
    val duplicates = remember { mutableStateOf<PlaylistDetails?>(null) }
    // The menu of several selected songs (buildTrackMenu) acts through these.
    LaunchedEffect(Unit) {
        // These four hooks are set once, when this content enters composition. Scenes reach them
        // through TrackListCallbacks instead of through parameters.
        app.renlevo.desktop.scenes.TrackListCallbacks.onPlayTracks = vm::queueNext
        app.renlevo.desktop.scenes.TrackListCallbacks.onQueueTracks = vm::queueList
        // A multi-song add is labelled by songCountLabel for the list's size, or with an empty
        // label when that gives null.
        app.renlevo.desktop.scenes.TrackListCallbacks.onAddToPlaylistTracks = { addToPlaylist(it, app.renlevo.desktop.scenes.GenreUtils.songCountLabel(it.size).orEmpty()) }
        // Each track in the list is rated on its own with the same star count, one rate call per
        // track.
        app.renlevo.desktop.scenes.TrackListCallbacks.onTrackIndexed = { tracks, stars -> tracks.forEach { vm.rate(it.id, stars) } }
    }
    // Picking a playlist clears adding first, so the picker closes. It then stores the edit
    // session, so the duplicate prompt below can find it, and launches AddToPlaylistAction, whose
    // completion clears the session and shows the toast. New creates the playlist already holding
    // the tracks, then refreshes the playlists through playlistEdit.
    adding?.let { (tracks, label) ->
        val playlists by vm.playlists.collectAsState()
        PlaylistPickerDialog(
            what = label,
            playlists = playlists,
            onPick = { playlist ->
                adding = null
                val session = app.renlevo.android.model.PlaylistEditSession(tracks.map(Track::id), targets = listOf(playlist))
                editSession.value = session
                scope.launch { AddToPlaylistAction(session, { editSession.value = null; reportAdded(vm, it) }, vm, tracks, duplicates).invokeInScope(this) }
            },
            onNew = { name -> adding = null; scope.launch { playlistEdit(vm) { it.createPlaylist(name, tracks.map(Track::id)) } } },
            onDismiss = { adding = null },
        )
    }
    // Shown once duplicates holds a value, which AddToPlaylistAction is given a handle to write.
    // The value is destructured into the playlist, its tracks and the split that the prompt shows.
    duplicates.value?.let { (playlist, tracks, split) ->
        app.renlevo.desktop.scenes.AddToPlaylistPrompt.Dialog(playlist, split) { answer ->
            duplicates.value = null
            // Answering clears the prompt first. When the session is already gone, the answer is
            // dropped.
            val session = editSession.value ?: return@Dialog
            // picked starts as every track of the prompt. It and the two empty text states are
            // created fresh for each answer and are not remembered across compositions.
            val picked = mutableStateOf(tracks)
            scope.launch {
                AddToPlaylistCompletion(answer, session, vm, playlist, tracks, duplicates, vm.toasts, editSession, picked, mutableStateOf(""), mutableStateOf("")).runInScope(this)
            }
        }
    }
    // Routes take precedence over the sidebar: while the stack holds anything, its top route is
    // shown, most of them under WithBack's Back link. SmartPlaylistD and PlaylistD draw their own
    // header and get a lambda that pops the stack instead. Any other route type makes the function
    // return false.
    when (val route = backStack.lastOrNull()) {
        is LibraryRoute.YearRangeD -> WithBack(backStack) { YearAlbums(vm, AlbumDecades.YearRange(route.from, route.to), backStack, route, open, addToPlaylist) }
        is LibraryRoute.RecordLabelD -> WithBack(backStack) { LabelAlbums(vm, route.label, open) }
        is LibraryRoute.AlbumD -> WithBack(backStack) { AlbumPageContent(vm, route.album, backStack, route.genre, addToPlaylist) }
        is LibraryRoute.ArtistD -> WithBack(backStack) { ArtistPageContent(vm, route.artist, backStack) }
        is LibraryRoute.ArtistAllSongsD -> WithBack(backStack) { ArtistSongs(vm, route.artist, appearsOn = false, open, addToPlaylist) }
        is LibraryRoute.ArtistAppearsOnSongsD -> WithBack(backStack) { ArtistSongs(vm, route.artist, appearsOn = true, open, addToPlaylist) }
        is LibraryRoute.GenreD -> WithBack(backStack) { GenrePage(vm, route.genre, open) }
        is LibraryRoute.AlbumTagValuesD -> WithBack(backStack) { AlbumTagValuesContent(vm, route.name, open) }
        is LibraryRoute.AlbumTagD -> WithBack(backStack) { AlbumTagAlbumsContent(vm, route, open, addToPlaylist) }
        is LibraryRoute.SmartPlaylistD -> SmartPlaylistPage(vm, route.id) { backStack.removeLastOrNull() }
        is LibraryRoute.CustomPlaylistRowD -> WithBack(backStack) { CustomRowPage(vm, route, open) }
        is LibraryRoute.PlaylistD -> PlaylistPageContent(vm, route.playlist, addToPlaylist, backStack) { backStack.removeLastOrNull() }
        // With an empty stack, the sidebar tab chooses the scene. A tab not listed here returns
        // false.
        null -> when (destination) {
            NavDestination.ARTISTS -> {
                val artists by vm.artists.collectAsState()
                val names by vm.artistNameCorrections.corrections.collectAsState()
                // The corrected list is remembered per artists list and per corrections map, so a
                // new name correction re-applies at once. A click looks the artist up again by id
                // in the uncorrected list, so the page opens with the server's artist. When the id
                // is missing from that list, it falls back to the clicked one.
                ArtistsScene(remember(artists, names) { vm.artistNameCorrections.applyToArtists(artists) }, isLoading = artists.isEmpty(),
                    onArtistClick = { a -> open(LibraryRoute.ArtistD(artists.firstOrNull { it.id == a.id } ?: a)) },
                    onArtistPlay = ArtistPlayAdapter(vm.artistActions, vm, vm.player),
                    artwork = { id, modifier -> ServerCover(vm, id, modifier) }, onOpenExternal = { vm.openUrl(it) })
            }
            // The plain Albums grid, starting in alphabetical order by name.
            NavDestination.ALBUMS -> Albums(vm, open, addToPlaylist)
            NavDestination.SEARCH -> Search(vm, open, recentSearches)
            NavDestination.FAVORITES -> Favorites(vm, open, addToPlaylist)
            NavDestination.RADIOS -> Radios(vm)
            NavDestination.SAVED_QUEUES -> SavedQueues(vm)
            // Both values are collected here, so turning Offline Mode on or the health monitor
            // reporting UNREACHABLE recomposes Home into its offline variant, and recovery
            // switches it back.
            NavDestination.HOME -> if (vm.settingsStore.state.collectAsState().value.offlineOnly ||
                vm.healthMonitor.state.collectAsState().value == app.renlevo.desktop.data.ConnectionState.UNREACHABLE) OfflineHomeContent(vm, open) else Home(vm, open)
            // Recently Added reuses the Albums grid with the NEWEST sort and its own title.
            NavDestination.RECENTLY_ADDED -> Albums(vm, open, addToPlaylist, AlbumSortType.NEWEST, "Recently Added")
            NavDestination.RECENTLY_PLAYED -> RecentlyPlayed(vm, open, addToPlaylist)
            NavDestination.RECENTLY_RELEASED -> RecentlyReleased(vm, open, addToPlaylist)
            NavDestination.SONGS -> {
                // The table state is remembered only inside this branch, so leaving the Songs tab
                // and coming back starts with a new sort and selection.
                val songs by vm.songs.collectAsState()
                val state = remember { SongsTableState() }
                SongsScene(corrected(vm, songs), state, vm, open, addToPlaylist)
            }
            NavDestination.PLAYLISTS -> {
                val playlists by vm.playlists.collectAsState()
                // refreshed stays false until the first refreshPlaylists for the current API has
                // finished. Before that, an empty list counts as loading; after it, an empty list
                // is shown as empty.
                var refreshed by remember { mutableStateOf(false) }
                LaunchedEffect(vm.currentApi) { vm.refreshPlaylists(); refreshed = true }
                // A playlist played from its card that was left partway through asks whether to continue there.
                val tileResume = remember { mutableStateOf<Triple<app.renlevo.desktop.data.ResumePoint?, List<Track>, Pair<String, String>?>>(Triple(null, emptyList(), null)) }
                // The triple is the resume point, the tracks to play and the (id, kind) source.
                // The popup opens only while both the point and the source are set, and every
                // outcome resets it to (null, empty, null).
                val (point, list, source) = tileResume.value
                // Continue plays from the stored track index and position. Start Over removes the
                // resume point in the view model's scope and then plays from the first track. The
                // popup takes focus so it can be dismissed.
                if (point != null && source != null) androidx.compose.ui.window.Popup(onDismissRequest = { tileResume.value = Triple(null, emptyList(), null) },
                    properties = androidx.compose.ui.window.PopupProperties(focusable = true)) {
                    app.renlevo.desktop.scenes.ContinuePrompt(point.trackIndex, point.trackCount, isPlaylist = true, albumTitle = playlists.firstOrNull { it.id == source.first }?.name,
                        onContinue = { tileResume.value = Triple(null, emptyList(), null); vm.playCollection(source.first, source.second, list, point.trackIndex, point.positionMs) },
                        onStartOver = { tileResume.value = Triple(null, emptyList(), null); vm.scope.launch { ResumePointRemoval(vm, source)(this) }; vm.playCollection(source.first, source.second, list) },
                        onCancel = { tileResume.value = Triple(null, emptyList(), null) })
                }
                // The owner's filter, then PlaylistListing: the nb1 records hidden as the settings ask, the rest in the order kept in the settings.
                val listSettings = vm.settingsStore.state.collectAsState().value
                // A sort name in the settings that matches no PlaylistSort entry falls back to
                // NAME.
                val sort = app.renlevo.android.model.PlaylistSort.entries.firstOrNull { it.name == listSettings.playlistsSort } ?: app.renlevo.android.model.PlaylistSort.NAME
                // The list goes through mergePlaylists with the settings and the server, then
                // filterPlaylists with the hide-mixes switch, the chosen sort and the pinned ids.
                // Shuffle fetches the playlist's tracks, prepares them and plays them shuffled. A
                // sort change is written back to the settings by PlaylistsSortWriter.
                PlaylistsScene(
                    playlists = app.renlevo.android.model.PlaylistListing.filterPlaylists(mergePlaylists(playlists, playlists, listSettings, server),
                        listSettings.library.hideMixesInPlaylists, sort, listSettings.pinnedPlaylistIds.toSet()),
                    isLoading = !refreshed && playlists.isEmpty(),
                    onOpen = { open(LibraryRoute.PlaylistD(it)) },
                    onPlay = PlaylistTileAdapter(scope, vm, tileResume),
                    onCreate = { name -> scope.launch { playlistEdit(vm) { it.createPlaylist(name) } } },
                    smartPlaylists = vm.smartPlaylistStore().state.collectAsState().value,
                    onOpenSmart = { open(LibraryRoute.SmartPlaylistD(it.id)) },
                    onNewSmart = { newSmart = app.renlevo.android.model.SmartPlaylist(java.util.UUID.randomUUID().toString(), "") },
                    onSaveSmart = { vm.smartPlaylistStore().upsert(it) },
                    onDeleteSmart = { vm.smartPlaylistStore().removeById(it.id) },
                    onShuffle = { playlist -> scope.launch { vm.playTracks(vm.prepareTracks(vm.fetchPlaylistTracks(playlist.id)).shuffled()) } },
                    coverUrl = { id -> vm.coverUrlFor(id, 300).orEmpty() },
                    pinnedIds = listSettings.pinnedPlaylistIds.toSet(),
                    onPin = { playlist -> scope.launch { vm.togglePlaylistSelection(playlist) } },
                    sort = sort,
                    onSortChange = { scope.launch { PlaylistsSortWriter(vm, it).runSuspend() } },
                )
                // New Smart Playlist only opens this editor on a blank playlist with a random UUID
                // id. Nothing is stored until Save, which upserts the playlist and opens its page;
                // a dismiss discards it.
                newSmart?.let { smart ->
                    app.renlevo.desktop.scenes.SmartPlaylistEditorPrompt(smart, playlists.map { it.id to it.name },
                        onSave = { saved -> newSmart = null; vm.smartPlaylistStore().upsert(saved); open(LibraryRoute.SmartPlaylistD(saved.id)) },
                        onDismiss = { newSmart = null })
                }
            }
            // The Years tab loads decade statistics; picking a range opens its albums.
            NavDestination.YEARS -> Years(vm, open)
            NavDestination.RECORD_LABELS -> RecordLabels(vm, open)
            // The folder browser keeps its own path state and does not use the back stack.
            NavDestination.DIRECTORIES -> Directories(vm)
            else -> return false
        }
        else -> return false
    }
    // Reached only when a branch above drew a scene.
    return true
}

/** Pin to Home for [pin] (HomePinMenu's label), or Unpin when it is pinned already. */
@Composable
private fun pinButton(vm: DesktopViewModel, pin: app.renlevo.android.model.HomePin): Pair<String, () -> Unit> {
    // The value is read only to subscribe, so a change to the pins recomposes this function.
    // pinned is then computed again from pinsProvider, which LibrarySceneContent points at
    // vm.homePins.
    vm.homePins.collectAsState().value
    val pinned = app.renlevo.android.model.HomePinUtils.findPin(app.renlevo.desktop.scenes.HomePinMenu.pinsProvider(), pin.kind, pin.itemId) != null
    // An item already pinned is unpinned through kindAction. Otherwise the pin goes to
    // HomePinMenu.chooseRow.
    return app.renlevo.desktop.scenes.HomePinMenu.pinLabel(pin) to {
        if (pinned) app.renlevo.desktop.scenes.HomePinMenu.kindAction(pin.kind, pin.itemId)
        else app.renlevo.desktop.scenes.HomePinMenu.chooseRow(pin)
    }
}

/** [tracks] as the user corrected them (see [DesktopViewModel.prepareTracks]), shown anew as soon as a correction is saved or removed. */
@Composable
private fun corrected(vm: DesktopViewModel, tracks: List<Track>): List<Track> {
    val corrections by vm.metadataCorrectionStore.correctionsFlow.collectAsState()
    val names by vm.artistNameCorrections.corrections.collectAsState()
    val ratings by vm.ratingOverrides.collectAsState()
    // All four inputs are remember keys. prepareTracks therefore runs again when the tracks, a
    // metadata correction, an artist name correction or a rating override changes, and its last
    // result is reused otherwise.
    return remember(tracks, corrections, names, ratings) { vm.prepareTracks(tracks) }
}

/** A route's scene under a Back link that closes it. */
@Composable
private fun WithBack(backStack: SnapshotStateList<LibraryRoute>, content: @Composable () -> Unit) {
    val colors = DesktopThemeColors.colors
    androidx.compose.foundation.layout.Column(androidx.compose.ui.Modifier.fillMaxSize().background(colors.canvas)) {
        // Back pops only the top route, which uncovers the scene underneath.
        androidx.compose.material3.Text(
            "‹ Back",
            color = colors.accentSolid,
            style = AppTypography.bodyMedium,
            modifier = androidx.compose.ui.Modifier.padding(horizontal = Dimens.medium, vertical = Dimens.small)
                .tileClickable { backStack.removeLastOrNull() },
        )
        // weight(1f) gives the content all the height below the Back link.
        androidx.compose.foundation.layout.Box(androidx.compose.ui.Modifier.fillMaxWidth().weight(1f)) { content() }
    }
}

/** A cover from the signed-in server in its [Slot], cropped to [modifier]; the note glyph while it loads, when there is none or no server. */
@Composable
internal fun ServerCover(vm: DesktopViewModel, coverArtId: String?, modifier: androidx.compose.ui.Modifier) =
    Slot(vm.coverImages, coverArtId.takeIf { vm.currentApi != null }, modifier)

/** Runs [load] against the signed-in server once per [key]; null until it answers, and on failure. */
@Composable
private fun <T> loaded(vm: DesktopViewModel, key: Any?, load: suspend (app.renlevo.android.api.SubsonicApi) -> T): Pair<T?, Boolean> {
    // Both states are remembered per key, so a new key starts from (null, false) before its load
    // runs. If the API changes while the key stays the same, the earlier value remains until the
    // new load answers.
    var value by remember(key) { mutableStateOf<T?>(null) }
    var failed by remember(key) { mutableStateOf(false) }
    val api = vm.currentApi
    // The effect restarts when the API or the key changes, and restarting cancels a load still in
    // progress.
    LaunchedEffect(api, key) {
        // While signed out nothing loads and the pair stays (null, false), which most callers show
        // as loading.
        if (api == null) return@LaunchedEffect
        // Any exception from load ends as failed = true; value is written only on success.
        runCatching { load(api) }.onSuccess { value = it }.onFailure { failed = true }
    }
    return value to failed
}

@Composable
private fun Years(vm: DesktopViewModel, open: (LibraryRoute) -> Unit) {
    // Loaded once per API, under key Unit, through AlbumPageFetcher.
    val (decades, failed) = loaded(vm, Unit) { api ->
        AlbumDecades.loadDecadeStats(AlbumPageFetcher(false, null, api, emptyList(), vm))
    }
    // Picking a range pushes a YearRangeD route with its first and last year.
    YearsScene(decades, failed) { range -> open(LibraryRoute.YearRangeD(range.from, range.to)) }
}

@Composable
private fun YearAlbums(vm: DesktopViewModel, range: AlbumDecades.YearRange, backStack: SnapshotStateList<LibraryRoute>, route: LibraryRoute, open: (LibraryRoute) -> Unit,
    addToPlaylist: (List<Track>, String) -> Unit) {
    // The albums come in page by page (loadMoreAlbums), until a short page; a page that fails or adds nothing ends the walk.
    val albumsState = remember(range) { mutableStateOf<List<Album>>(emptyList()) }
    // hasMore and loading are remembered per range, so another range starts a new walk with a
    // loading state.
    val hasMore = remember(range) { mutableStateOf(true) }
    val loading = remember(range) { mutableStateOf(true) }
    // Keyed on the range and the API, so another range or a sign-in restarts the walk from the
    // list already held. loadMoreAlbums receives the list from before the call and the three
    // states it writes.
    LaunchedEffect(range, vm.currentApi) {
        while (vm.currentApi != null && hasMore.value) {
            val before = albumsState.value
            loading.value = true
            loadMoreAlbums(vm, range, before, backStack, route, albumsState, hasMore, loading)
            // This is a reference check. When loadMoreAlbums leaves the same list object in place,
            // as after a failed or empty page, the loop stops even though hasMore may still be
            // true, instead of asking for the same page again and again.
            if (albumsState.value === before) break
        }
        // loading is cleared only after the walk ends, whether it ran out of pages, stopped on an
        // unchanged list, or never ran because there was no API.
        loading.value = false
    }
    // The pages may hold albums from outside the range. Only those that albumsInRange keeps for it
    // are shown.
    val albums = AlbumDecades.albumsInRange(albumsState.value, range)
    // The error shows when loading is over, nothing is in range, and hasMore is still true. That
    // is how the walk ends on a page that changed nothing. A walk that reached its last page with
    // no album in range sets hasMore to false and shows the plain empty state.
    val failed = !loading.value && albums.isEmpty() && hasMore.value
    // onBack is empty because WithBack provides the Back link. Edit opens the corrections route.
    // The cells get no visible list and no load-more, because the walk above already loads every
    // page.
    WithAlbumCells(vm, open, addToPlaylist) { cells -> YearAlbumsScene(
        range = range,
        albums = albums,
        isLoading = loading.value && albums.isEmpty(),
        emptyText = if (failed) "Couldn't load these albums." else null,
        onBack = {},
        onAlbumSelected = { open(LibraryRoute.AlbumD(it)) },
        onAlbumEdit = { open(LibraryRoute.CorrectionsD) },
        onAlbumDelete = {},
        artwork = { id, modifier -> ServerCover(vm, id, modifier) },
    ) { cells(it, emptyList()) {} } }
}

/** Every album of the library, for the record-label index. */
private fun allAlbums(vm: DesktopViewModel, api: app.renlevo.android.api.SubsonicApi): suspend (Int, Int) -> List<Album> =
    { offset, size -> vm.fetchAlbumsSorted(api, AlbumSortType.ALPHABETICAL_BY_NAME, offset, size) }

@Composable
private fun RecordLabels(vm: DesktopViewModel, open: (LibraryRoute) -> Unit) {
    // retry is the load key. Bumping it gives loaded a new key, which clears the error and runs
    // the label index again after reloadLibrary.
    var retry by remember { mutableStateOf(0) }
    // loadLabelEntries pages through every album of the library in name order through allAlbums.
    val (labels, failed) = loaded<List<RecordLabelEntry>>(vm, retry) { api -> RecordLabelIndex.loadLabelEntries(fetchPage = allAlbums(vm, api)) }
    RecordLabelsScene(
        labels = labels,
        hasError = failed,
        isDownloads = false,
        onLabelClick = { open(LibraryRoute.RecordLabelD(it)) },
        onRetry = { vm.reloadLibrary(); retry++ },
    )
}

@Composable
private fun LabelAlbums(vm: DesktopViewModel, label: String, open: (LibraryRoute) -> Unit) {
    // Walks the whole library in pages of 500 and keeps the albums that have any record label
    // normalizing to the same key as this label. So labels that differ only in what normalizeLabel
    // ignores open the same list.
    val (albums, failed) = loaded(vm, label) { api ->
        val key = RecordLabelIndex.normalizeLabel(label)
        app.renlevo.android.model.LibraryWalker.walkLibrary(500, allAlbums(vm, api)).albums
            .filter { album -> album.recordLabels.any { RecordLabelIndex.normalizeLabel(it) == key } }
    }
    // loading lasts while there is neither a result nor a failure; after a failure the list is
    // empty. The menu opens the album's page.
    RecordLabelAlbumsScene(
        title = label,
        albums = albums.orEmpty(),
        loading = albums == null && !failed,
        onAlbumPlay = { vm.playAlbum(it.id) },
        onAlbumLike = { vm.toggleAlbumFavorite(it) },
        onAlbumMenu = { open(LibraryRoute.AlbumD(it)) },
        albumCover = { id, modifier -> ServerCover(vm, id, modifier) },
    )
}

/** One level of the folder browser. */
private data class FolderLevel(val crumb: DirectoryCrumb, val kind: DirectoryKind)

@Composable
private fun Directories(vm: DesktopViewModel) {
    /**
     * The root level has an empty id and the title Folders. Each opened folder appends a level,
     * and the last level is the one loaded.
     */
    val root = remember { FolderLevel(DirectoryCrumb("", "Folders"), DirectoryKind.ROOT) }
    var path by remember { mutableStateOf(listOf(root)) }
    var retry by remember { mutableStateOf(0) }
    /**
     * The level on screen is always the last one on the path.
     */
    val level = path.last()
    /**
     * The key is the level and retry. Returning to a level loads it again, because a new key drops
     * the earlier result.
     */
    val (content, failed) = loaded(vm, level to retry) { api ->
        when (level.kind) {
            // The root lists the music folders, and a music folder lists its artists as folders;
            // neither level has tracks.
            DirectoryKind.ROOT -> api.fetchMusicFolders().map { DirectoryFolder(it.id, it.name) } to emptyList<Track>()
            DirectoryKind.MUSIC_FOLDER -> api.fetchArtists(level.crumb.id).map { DirectoryFolder(it.id, it.name, it.coverArtId) } to emptyList<Track>()
            // Deeper levels ask loadDirectory, which returns folders and tracks together.
            DirectoryKind.DIRECTORY -> api.loadDirectory(level.crumb.id)
        }
    }
    /**
     * An empty list while loading or after a failure.
     */
    val tracks = corrected(vm, content?.second.orEmpty())
    /**
     * A folder clicked at the root opens a MUSIC_FOLDER level, at any other level a DIRECTORY
     * level. Back never removes the root. A crumb click keeps the levels up to and including its
     * index, so crumb 1 of [root, A, B] leaves [root, A]. A track click plays the corrected tracks
     * from its index.
     */
    DirectoriesScene(
        breadcrumbs = path.map { it.crumb },
        folders = content?.first.orEmpty(),
        tracks = tracks,
        kind = level.kind,
        loading = content == null && !failed,
        error = if (failed) "The server did not answer." else null,
        onFolderClick = { folder ->
            val kind = if (level.kind == DirectoryKind.ROOT) DirectoryKind.MUSIC_FOLDER else DirectoryKind.DIRECTORY
            path = path + FolderLevel(DirectoryCrumb(folder.id, folder.name), kind)
        },
        onBack = { if (path.size > 1) path = path.dropLast(1) },
        onCrumbClick = { index -> path = path.take(index + 1) },
        onRetry = { retry++ },
        onTrackClick = { index -> vm.playTracks(vm.prepareTracks(tracks), index) },
        cover = { id, modifier -> ServerCover(vm, id, modifier) },
    )
}

/** A song's own menu (TrackMenuFactory): Play, Play Next, Add to Queue, Add to Playlist, Rate, the favorite's switch. */
private fun trackMenu(vm: DesktopViewModel, track: Track, play: () -> Unit, onShowAlbum: ((Track) -> Unit)? = null, onShowArtist: ((Track) -> Unit)? = null): List<app.renlevo.desktop.scenes.MenuEntry> {
    // The stars are read from trackStarsState's value when the menu is built, not collected, so an
    // open menu keeps the star state it was built with.
    val stars = vm.trackStarsState.value
    // The menu is built for this one track, with itself as the whole queue at index 0. Add to
    // Playlist goes through the TrackListCallbacks hook that LibrarySceneContent sets. Share
    // copies to the clipboard in the view model's scope. Download, edit, delete, rename, credit
    // and hide are left out by passing null.
    return app.renlevo.desktop.scenes.TrackMenuFactory(listOf(track), null, null, stars.ids, track, stars, emptyMap(),
        onTrackPlay = { play() }, onQueueTrack = { vm.queueList(listOf(it)) }, onTrackInfoClick = {}, onSelectTrack = {}, onRemove = {},
        onAddToPlaylist = { app.renlevo.desktop.scenes.TrackListCallbacks.onAddToPlaylistTracks?.invoke(listOf(it)) },
        onShare = { vm.scope.launch { ShareTracksTask(vm, "clipboard", false, it.title, listOf(it)).runInScope(this) } },
        onRating = { t, rating -> vm.rate(t.id, rating) }, onDownload = null, onEdit = null, onDelete = null, onShowAlbum = onShowAlbum,
        onShowArtist = onShowArtist, onStar = { vm.toggleTrackFavorite(it) }, onTitleChange = null, onCredit = null, onHide = null,
        queue = listOf(track), index = 0, onIndexedAction = { i, tracks -> vm.queueNext(listOf(tracks[i])) }).buildMenu()
}

/** An album of a track, for opening its page from a song menu. */
private fun albumOf(track: Track): Album? = track.albumId?.let { Album(it, track.album.orEmpty(), artist = track.artist, artistId = track.artistId) }

/** The artist of a track (or the chosen credited artist's id), for opening its page. */
private fun artistOf(track: Track): Artist? = track.artistId?.let { Artist(it, track.artist.orEmpty()) }

@Composable
private fun SongsScene(songs: List<Track>, state: SongsTableState, vm: DesktopViewModel, open: (LibraryRoute) -> Unit, addToPlaylist: (List<Track>, String) -> Unit) {
    // With no songs, the next page is requested once and awaited when canLoadMoreSongs allows it.
    // When songs are already there, nothing is fetched here.
    if (songs.isEmpty()) {
        LaunchedEffect(Unit) { if (vm.canLoadMoreSongs()) vm.pageLoader().join() }
    }
    // The songs table's selection (its rows' clicks) is the state's songPage; the bar stands for two songs or more,
    // as a click (or the double click that plays) selects its row alone.
    val chosen = songs.filter { it.id in state.songPage.ids }.takeIf { it.size > 1 }.orEmpty()
    // clear sets an empty selection state; every bar action except Rate calls it after acting.
    val clear = { state.songPage = app.renlevo.android.model.SelectionOps.State() }
    app.renlevo.desktop.scenes.StandsTheBarDownWhileSelecting(chosen.isNotEmpty())
    // This scope scrolls the table after a letter jump.
    val scope = rememberCoroutineScope()
    // Sorted by title, the letter rail jumps to the first song of a letter once every song is loaded (LoadJumpPageTask).
    val byTitle = state.selection == app.renlevo.android.model.SongSort(app.renlevo.android.model.SongColumn.TITLE)
    // Remembered for these songs and this sort, so jump requests go to the same object across
    // recompositions.
    val letterJump = app.renlevo.desktop.scenes.rememberLetterJump(songs, state.selection)
    androidx.compose.foundation.layout.Column(androidx.compose.ui.Modifier.fillMaxSize()) {
      androidx.compose.foundation.layout.Box(androidx.compose.ui.Modifier.fillMaxWidth().weight(1f)) {
        // The table plays, queues and rates through the view model. Rating ignores its third
        // argument and rates each track on its own.
        SongsTable(
            songs = songs,
            state = state,
            modifier = androidx.compose.ui.Modifier.fillMaxSize(),
            onPlay = { list, index -> vm.playTracks(list, index) },
            onDeleteRequest = {},
            onPlayNext = { vm.queueNext(it) },
            onAddToQueue = { vm.queueList(it) },
            onAddToPlaylist = addToPlaylist,
            onRate = { tracks, stars, _ -> tracks.forEach { vm.rate(it.id, stars) } },
            onShowAlbum = { track -> albumOf(track)?.let { open(LibraryRoute.AlbumD(it)) } },
            onShowArtist = { track -> artistOf(track)?.let { open(LibraryRoute.ArtistD(it)) } },
            onPlayFromPlaylist = vm::requestPlayFromPlaylist,
            // Refresh Lyrics asks the server (and LRCLIB) again; beside it, Flag Lyrics.
            onRefreshLyrics = { vm.refreshFixedLyrics(it.id) },
            selectable = true,
        )
        // The rail shows only when sorted by title and songs exist. A letter is looked up in the
        // songs sorted as the table shows them. The lookup is unique when forced or once songs
        // have stopped loading, and SongsPageForJumpLoader is handed to submit as the page loader.
        // The id found scrolls to its row, or to row 0 when it is not among those shown.
        AlphabetIndexRailOverlay(visible = byTitle && songs.isNotEmpty()) { letter ->
            val shown = app.renlevo.android.model.SongSort.sorted(state.selection, songs)
            letterJump.submit(letter, { l, force -> app.renlevo.android.model.TitleIndexSearch.jumpTarget(l, shown, unique = force || !vm.songsLoading().value) },
                SongsPageForJumpLoader(vm)::invoke) { id -> scope.launch { state.listState.scrollToItem(shown.indexOfFirst { it.id == id }.coerceAtLeast(0)) } }
        }
      }
        // The selected songs: the bar acts on all of them.
        if (chosen.isNotEmpty()) {
            // Select All puts the id of every loaded song into a new selection. Download saves the
            // chosen songs one after another in the view model's scope. The Rockbox action is null
            // while no player is picked, which leaves it out of the bar.
            app.renlevo.desktop.scenes.MultiSelectActionBar(
                selectedCount = chosen.size,
                totalCount = songs.size,
                onSelectAll = { state.songPage = app.renlevo.android.model.SelectionOps.State(songs.map(Track::id).toSet()) },
                onPlay = { vm.playTracks(chosen); clear() },
                onQueue = { vm.queueList(chosen); clear() },
                onPlaylist = { addToPlaylist(chosen, app.renlevo.desktop.scenes.GenreUtils.songCountLabel(chosen.size).orEmpty()); clear() },
                onDownload = { vm.scope.launch { chosen.forEach { vm.saveTrack(it) } }; clear() },
                onRockbox = rockboxSend(vm)?.let { send -> { send(BrowseTarget.Tracks(chosen.map(Track::id))); clear() } },
                onRate = { stars -> chosen.forEach { vm.rate(it.id, stars) } },
            )
        }
    }
}

@Composable
private fun Albums(vm: DesktopViewModel, open: (LibraryRoute) -> Unit, addToPlaylist: (List<Track>, String) -> Unit,
    initialSort: AlbumSortType = AlbumSortType.ALPHABETICAL_BY_NAME, title: String = "Albums", tabs: (@Composable () -> Unit)? = null) {
    // A new initialSort starts the grid over at that sort.
    var sort by remember(initialSort) { mutableStateOf(initialSort) }
    val bySort by vm.albumsBySort.collectAsState()
    // Null until the first page for this sort arrives. albumsBySort keeps a list for each sort, so
    // switching back to a sort shows its list without loading it again.
    val albums = bySort[sort]
    val names by vm.artistNameCorrections.corrections.collectAsState()
    // Loads only when this sort has no list yet; a sign-in change runs the check again.
    LaunchedEffect(sort, vm.currentApi) { if (albums == null) vm.loadMoreAlbums(sort) }
    // Name corrections apply to what is shown, not to the lists stored in albumsBySort.
    val shown = remember(albums, names) { vm.artistNameCorrections.applyToAlbums(albums.orEmpty()) }
    // reload loads the current sort again after the menu's release-type filter. With pages of 60,
    // a list of 120 albums passes the shown list as visible and asks for more, while 95 passes an
    // empty list and stops. An empty list also stops.
    WithAlbumCells(vm, open, addToPlaylist, reload = { vm.loadMoreAlbums(sort) }) { cells -> AlbumsScene.Content(
        albums = shown,
        sort = sort,
        onSortChange = { sort = it },
        isLoading = albums == null,
        artwork = { id, modifier -> ServerCover(vm, id, modifier) },
        title = title,
        tabs = tabs,
    ) {
        // A page shorter than the page size was the last one: then no cell asks for more.
        cells(shown, if (albums != null && albums.isNotEmpty() && albums.size % 60 == 0) shown else emptyList()) { vm.loadMoreAlbums(sort) }
    } }
}

/**
 * The Albums grid's cells ([albumGridItem]) with the album's full menu, for every grid of
 * library albums: [content] lays them out with `cells(albums, visibleAlbums, loadMore)`. [reload] follows the
 * menu's Filter by Release Type.
 */
@Composable
internal fun WithAlbumCells(vm: DesktopViewModel, open: (LibraryRoute) -> Unit, addToPlaylist: (List<Track>, String) -> Unit, reload: () -> Unit = {},
    content: @Composable (cells: androidx.compose.foundation.lazy.grid.LazyGridScope.(List<Album>, List<Album>, () -> Unit) -> Unit) -> Unit) {
    val scope = rememberCoroutineScope()
    // The star state gives every cell its favorite mark.
    val stars by vm.albumStars().collectAsState()
    // The album whose menu is open (no page is asked for meanwhile), and the one being rated.
    val menu = remember { mutableStateOf<app.renlevo.desktop.scenes.AlbumMenuState?>(null) }
    // The album whose star popup is open; null hides the popup.
    var rating by remember { mutableStateOf<Album?>(null) }
    // An album's songs: the server's, or in Offline Mode those loadAlbum finds.
    val withSongs: (Album, (List<Track>) -> Unit) -> Unit = { album, use -> scope.launch { vm.loadAlbum(album.id)?.let { use(vm.prepareTracks(it.second)) } } }
    // The server's songs through AlbumPlayLoader; in Offline Mode or with the server out of reach, those loadAlbum finds.
    val enqueue: (Album) -> Unit = { album -> scope.launch {
        // isOffline decides whether the server is asked or loadAlbum's local songs are queued. An
        // album that loadAlbum does not find queues nothing.
        if (!vm.isOffline()) AlbumPlayLoader(vm, album, vm.player, vm.toasts::showQueueMode).runSuspend(this)
        else vm.loadAlbum(album.id)?.let { vm.queueList(vm.prepareTracks(it.second)) }
    } }
    // LocalAlbumEnqueue and LocalHomeArtwork reach the cells without parameters. Each call of
    // cells adds albumGridItem for the given albums. Filter by Release Type applied to an album
    // whose type is already filtered sets the type to null and shows all albums again; any other
    // type switches the filter to it. Either way the stored albums are reset and reload asks
    // again.
    androidx.compose.runtime.CompositionLocalProvider(app.renlevo.desktop.scenes.LocalAlbumEnqueue provides enqueue,
        app.renlevo.desktop.scenes.LocalHomeArtwork provides { id, modifier -> ServerCover(vm, id, modifier) }) { content { shown, visible, loadMore ->
        albumGridItem(shown, visibleAlbums = visible, searchText = "", items = shown, onLaunch = loadMore, menuState = menu,
            onSelect = { open(LibraryRoute.AlbumD(it)) },
            onPlay = { vm.playAlbum(it.id) },
            onPlayNext = { withSongs(it, vm::queueNext) },
            onShuffle = { withSongs(it) { songs -> vm.playTracks(songs.shuffled()) } },
            onFavorite = { vm.toggleAlbumFavorite(it) },
            onRate = { rating = it },
            onShowArtist = { album -> album.artistId?.let { open(LibraryRoute.ArtistD(Artist(it, album.artist.orEmpty()))) } },
            onShowOnLastFm = { album -> app.renlevo.android.model.ExternalLinks.albumUrl(album.artist, album.name)?.let { vm.openUrl(it) } },
            onShowOnListenBrainz = { album, _ -> app.renlevo.android.model.ExternalLinks.listenBrainzTrackUrl(null, album.artist)?.let { vm.openUrl(it) } },
            onCopyLink = { vm.scope.launch { CopyShareLinkTask(vm, vm.toasts, it.id).runSuspend() } },
            favoriteIds = stars,
            onAddToPlaylist = { album -> withSongs(album) { addToPlaylist(it, album.name) } },
            // The album's downloaded songs are removed from the downloads.
            onDelete = { album -> vm.scope.launch { vm.downloads().serverRecords.filter { it.albumId == album.id }.forEach { vm.downloads().deleteDownload(it.trackId) } } },
            // The albums of this one's release type, or all again when that filter is on.
            onFilter = { album ->
                val type = album.primaryReleaseType?.takeIf { it != vm.albumFilter().releaseType }
                vm.setAlbumsFilter(vm.albumFilter().copy(releaseType = type)); vm.resetAlbums(); reload()
            },
            onMore = { album, x, y, opened -> menu.value = if (opened) app.renlevo.desktop.scenes.AlbumMenuState(album, x, y) else null },
            onOpen = { open(LibraryRoute.AlbumD(it)) },
        )
    } }
    // The popup starts at the album's rating, or 0 when unrated, and a chosen star count rates the
    // album.
    rating?.let { album ->
        app.renlevo.desktop.scenes.MenuPopup(app.renlevo.desktop.scenes.starRatingEntries(album.userRating ?: 0) { vm.rate(album.id, it) }, onDismiss = { rating = null })
    }
}

/**
 * Recently Played: the albums played last, and, with a Last.fm account, a Tracks tab with its
 * scrobbles; a click on one plays the library's song of that title.
 */
@Composable
private fun RecentlyPlayed(vm: DesktopViewModel, open: (LibraryRoute) -> Unit, addToPlaylist: (List<Track>, String) -> Unit) {
    // Read from the value on each composition; a new username resets the remembered scrobbles and
    // error below.
    val user = vm.enrichmentAccounts.collectAsState().value.lastFmUsername
    val scope = rememberCoroutineScope()
    var attempt by remember { mutableStateOf(0) }
    // Remembered per user, so switching Last.fm accounts clears the list and any error.
    var scrobbles by remember(user) { mutableStateOf<List<app.renlevo.android.api.enrich.LastFmScrobble>?>(null) }
    var error by remember(user) { mutableStateOf<String?>(null) }
    // The albums played last change with each play: the page asks for them anew each time it opens.
    LaunchedEffect(Unit) { reloadAlbumsOn(vm) }
    // attempt is bumped by the empty state's action to try again. With no user or no Last.fm
    // client nothing runs, and the scrobbles stay null.
    LaunchedEffect(user, attempt) {
        val lastFm = vm.lastFmClient()
        if (user != null && lastFm != null) runCatching { lastFm.fetchScrobbles(user, limit = 1) }
            .onSuccess { scrobbles = it }.onFailure { error = "Couldn't load your Last.fm history." }
    }
    // The albums part reuses the Albums grid with the RECENT sort. A scrobble click searches the
    // server for artist and title and plays the match whose title is exactly the same.
    app.renlevo.desktop.scenes.RecentlyPlayedScene(
        header = { tabs -> Albums(vm, open, addToPlaylist, AlbumSortType.RECENT, "Recently Played", tabs) },
        showTabs = user != null,
        list = scrobbles.orEmpty(),
        isLoading = scrobbles == null && error == null,
        emptyMessage = error,
        onEmptyAction = { error = null; attempt++ },
        onItemClick = { scrobble -> scope.launch { app.renlevo.desktop.enrichAndPlayTrack(this, vm, scrobble, vm.player) } },
    )
}

/**
 * Recently Released: the albums by release date, or the singles (releases of one or two tracks)
 * among the newest releases, all of them or only the unplayed ones.
 */
@Composable
private fun RecentlyReleased(vm: DesktopViewModel, open: (LibraryRoute) -> Unit, addToPlaylist: (List<Track>, String) -> Unit) {
    var releaseType by remember { mutableStateOf(app.renlevo.desktop.scenes.ReleaseType.ALBUMS) }
    var unplayedOnly by remember { mutableStateOf(false) }
    val singles by vm.singlesState.collectAsState()
    val ratings by vm.ratingOverrides.collectAsState()
    // Computed again when the singles or a rating override changes, so their tracks carry the
    // current corrections and ratings. Null until singles load.
    val result = remember(singles, ratings) { singles?.let { it.copy(tracks = vm.prepareTracks(it.tracks)) } }
    val loading by vm.singlesLoading.collectAsState()
    val error by vm.errorFlow.collectAsState()
    val playback by vm.player.state.collectAsState()
    val scope = rememberCoroutineScope()
    // The view model's error shows only when no singles are loaded and loading is over.
    // loadSingles ignores its argument and reads unplayedOnly. A new API is the refresh key. The
    // albums tab wraps the Albums grid, sorted by release date, under the scene's header row.
    app.renlevo.desktop.scenes.RecentlyReleasedScene(
        releaseType = releaseType,
        onReleaseTypeSelected = { releaseType = it },
        albumsContent = { header ->
            androidx.compose.foundation.layout.Column(androidx.compose.ui.Modifier.fillMaxSize()) {
                androidx.compose.foundation.layout.Row(androidx.compose.ui.Modifier.padding(start = Dimens.medium, top = Dimens.medium),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(Dimens.small)) { header() }
                androidx.compose.foundation.layout.Box(androidx.compose.ui.Modifier.weight(1f)) { Albums(vm, open, addToPlaylist, AlbumSortType.BY_RELEASE_DATE, "Recently Released") }
            }
        },
        unplayedOnly = unplayedOnly,
        onToggleUnplayed = { unplayedOnly = !unplayedOnly },
        countMode = app.renlevo.android.model.CountMode.RELEASE_COUNTS,
        result = result,
        isLoading = loading,
        errorMessage = error.takeIf { singles == null && !loading },
        loadSingles = { _ -> vm.loadSingles(unplayedOnly) },
        refreshKey = vm.currentApi,
        onPlayList = { tracks, index -> vm.playTracks(tracks, index) },
        onPlayAll = { result?.let { vm.playTracks(it.tracks) } },
        playShuffled = { result?.let { vm.playTracks(it.tracks.shuffled()) } },
        currentTrackId = playback.currentTrack?.id,
        isPlaying = playback.isPlaying,
        menuItems = { track, play ->
            trackMenu(vm, track, play, { t -> albumOf(t)?.let { open(LibraryRoute.AlbumD(it)) } }, { t -> artistOf(t)?.let { open(LibraryRoute.ArtistD(it)) } })
        },
        artwork = { id, modifier -> ServerCover(vm, id, modifier) },
    )
}

@Composable
private fun Home(vm: DesktopViewModel, open: (LibraryRoute) -> Unit) {
    val scope = rememberCoroutineScope()
    // Continue here: the sessions of this account playing on other players, less those hidden.
    val server by vm.serverConfig.collectAsState()
    // The dedupe keys of the sessions hidden here. They last only while Home stays composed.
    var hiddenSessions by remember { mutableStateOf(emptySet<String>()) }
    // Sessions load once per API. filterAndSort gets this client's name and the username. The same
    // sessions also feed the Now Playing on Server shelf.
    val (sessions, _) = loaded(vm, Unit) { api -> api.fetchNowPlaying() }
    val continueRows = app.renlevo.android.model.NowPlayingRules.filterAndSort(sessions.orEmpty(), vm.currentApi?.clientName.orEmpty(), server?.username)
        .filter { app.renlevo.android.model.NowPlayingRules.dedupeKey(it) !in hiddenSessions }
    val bySort by vm.albumsBySort.collectAsState()
    val discover by vm.discover().collectAsState()
    val replay by vm.replay().collectAsState()
    val onThisDay by vm.onThisDay().collectAsState()
    val because by vm.becauseYouListened().collectAsState()
    val yourListenBrainz by vm.yourListenBrainzState.collectAsState()
    val yourLastFm by vm.fromLastFm().collectAsState()
    val yourMixes by vm.yourMixes().collectAsState()
    val releasedToday by vm.releasedOnThisDayState.collectAsState()
    // A star given in the window shows on the Favorited shelf: the starred albums are read again as the stars change.
    val albumStars by vm.albumStarsState.collectAsState()
    // Keyed on the API and the starred album ids, so a star given or removed fetches the first 60
    // starred albums again and stores them under STARRED. A failure leaves the earlier list in
    // place.
    LaunchedEffect(vm.currentApi, albumStars.ids) {
        vm.currentApi?.let { api -> runCatching { vm.fetchAlbumsSorted(api, AlbumSortType.STARRED, 0, 60) }.onSuccess { vm.albumsBySort.value += AlbumSortType.STARRED to it } }
    }
    var yearInReview by remember { mutableStateOf(false) }
    val songs by vm.songs.collectAsState()
    // Refreshes the library only when no sorted albums are stored yet, so returning to Home does
    // not load it again.
    LaunchedEffect(vm.currentApi) { if (bySort.isEmpty()) vm.refreshLibrary() }
    val quickPlayExtras by vm.quickPlayExtras.collectAsState()
    val editingQuickPlay by vm.quickPlayEditorOpen.collectAsState()
    // The saved layout: the sections in their order, those switched off left out, the tile size and the rows of playlists.
    val settings by vm.settingsStore.state.collectAsState()
    // Stored section names that no longer match a HomeSection entry are dropped; orderShelves
    // arranges the rest.
    val order = app.renlevo.desktop.scenes.HomeShelfHelper.orderShelves(settings.homeSectionOrder.mapNotNull { name -> app.renlevo.desktop.scenes.HomeSection.entries.firstOrNull { it.name == name } })
    var customizing by remember { mutableStateOf(false) }
    val playlists by vm.playlists.collectAsState()
    val customRows by vm.customHomeRows.collectAsState()
    // One random seed is kept for each time Home is composed. It shuffles the custom rows and goes
    // into the route of a row's page, so that page receives the same seed.
    val shuffleSeed = remember { app.renlevo.android.model.CustomHomeRowUtils.nextRandomLong() }
    androidx.compose.foundation.layout.Box(androidx.compose.ui.Modifier.fillMaxSize()) {
    // Only the sections that isVisible allows are passed. isLoading holds while no sort has any
    // albums yet.
    HomeScene(
        sections = order.filter { app.renlevo.desktop.scenes.isVisible(settings, it) },
        density = settings.homeTileDensity,
        isLoading = bySort.isEmpty(),
        onCustomize = { customizing = true },
        // Discover and Replay are Made for You's (the settings' Made for You shelf: "discover mix", "replay"; from the local play history).
        songShelfSections = mapOf("Discover" to HomeSection.MADE_FOR_YOU, "Replay" to HomeSection.MADE_FOR_YOU,
            "On This Day" to HomeSection.ON_THIS_DAY, "Your ListenBrainz" to HomeSection.YOUR_LISTEN_BRAINZ,
            HomeSection.YOUR_LAST_FM.displayTitle to HomeSection.YOUR_LAST_FM, HomeSection.YOUR_MIXES.displayTitle to HomeSection.YOUR_MIXES)
            + listOfNotNull(because?.first?.let { it to HomeSection.BECAUSE_YOU_LISTENED }),
        // The albums by release date are New Releases' (SectionSortMapper's RELEASE_DATE).
        shelfSections = mapOf("Recently Released" to HomeSection.NEW_RELEASES, HomeSection.RELEASED_ON_THIS_DAY.displayTitle to HomeSection.RELEASED_ON_THIS_DAY),
        sectionContent = mapOf(
            HomeSection.YEAR_IN_REVIEW to {
                // Year in Review's card (the recap's cover slide) in November and December, unless dismissed for this year; it opens the recap.
                val year = java.time.LocalDate.now().year
                // The season is checked against today's date. A dismissal stores the current year,
                // so the card hides for the rest of that year only.
                if (app.renlevo.desktop.scenes.HomeShelfHelper.isYearEndSeason(java.time.LocalDate.now(), null) && settings.yearInReviewDismissedYear != year)
                    androidx.compose.foundation.layout.Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(Dimens.small)) {
                        androidx.compose.foundation.layout.Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(Dimens.medium)) {
                            Text(HomeSection.YEAR_IN_REVIEW.displayTitle, style = AppTypography.titleMedium, color = DesktopThemeColors.colors.textPrimary)
                            Text("Dismiss", style = AppTypography.body, color = DesktopThemeColors.colors.accentSolid,
                                modifier = Modifier.tileClickable { scope.launch { vm.settingsStore.update { it.copy(yearInReviewDismissedYear = year) } } })
                        }
                        // A click sets yearInReview, which opens the loading scene below the
                        // HomeScene.
                        androidx.compose.foundation.layout.Box(Modifier.height(240.dp).tileClickable { yearInReview = true }) { app.renlevo.desktop.scenes.CoverSlide(year) }
                    }
            },
            HomeSection.PINNED_PLAYLISTS to { PlaylistShelf(vm, HomeSection.PINNED_PLAYLISTS.displayTitle, settings.pinnedPlaylistIds.mapNotNull { id -> playlists.firstOrNull { it.id == id } }, open) },
            HomeSection.PLAYLISTS to {
                // Playlists are refreshed when this section enters composition and again for each
                // new API.
                LaunchedEffect(vm.currentApi) { vm.refreshPlaylists() }
                // As the Playlists page lists them: the owner's filter, the mixes hidden as the settings ask, the pinned first.
                val sort = app.renlevo.android.model.PlaylistSort.entries.firstOrNull { it.name == settings.playlistsSort } ?: app.renlevo.android.model.PlaylistSort.NAME
                // Uses the same mergePlaylists and filterPlaylists steps as the Playlists tab, so
                // the shelf and the page list the same playlists.
                PlaylistShelf(vm, HomeSection.PLAYLISTS.displayTitle, app.renlevo.android.model.PlaylistListing.filterPlaylists(mergePlaylists(playlists, playlists, settings, server),
                    settings.library.hideMixesInPlaylists, sort, settings.pinnedPlaylistIds.toSet()), open)
            },
            HomeSection.NOW_PLAYING_ON_SERVER to {
                // What the server's other users play (ListeningFeed), a tile each: the song, who plays it, on what and when; a click opens its album.
                val listeners = app.renlevo.android.model.ListeningFeed.buildFeed(sessions.orEmpty(), server?.username)
                // Hidden when buildFeed returns nothing. A tile without an album id does nothing
                // on click; otherwise the album opens with that id and the song's title as its
                // name.
                if (listeners.isNotEmpty()) androidx.compose.foundation.layout.Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(Dimens.small)) {
                    Text(HomeSection.NOW_PLAYING_ON_SERVER.displayTitle, style = AppTypography.titleMedium, color = DesktopThemeColors.colors.textPrimary)
                    app.renlevo.desktop.scenes.PagedShelfRow(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(Dimens.medium)) {
                        items(listeners.size, key = { listeners[it].id }) { i ->
                            val row = listeners[i]
                            androidx.compose.foundation.layout.Box(Modifier.width(app.renlevo.desktop.scenes.homeCoverSide(Dimens.AlbumArtSize))) {
                                app.renlevo.desktop.scenes.SceneGlyphTile(androidx.compose.material.icons.Icons.Filled.Headphones, row.title, round = false,
                                    onClick = { row.albumId?.let { open(LibraryRoute.AlbumD(Album(it, row.title))) } },
                                    secondaryText = "${row.username} · " + app.renlevo.android.model.ListeningFeed.buildSubtitle(row, "Paused", app.renlevo.android.model.ListeningFeed::formatMinutesAgo),
                                    artworkUrl = row.coverArtId, artwork = { id, modifier -> ServerCover(vm, id, modifier) })
                            }
                        }
                    }
                }
            },
            app.renlevo.desktop.scenes.HomeSection.CUSTOM_ROWS to {
                LaunchedEffect(vm.currentApi) { vm.refreshPlaylists() }
                // Play fetches the playlist's tracks, prepares them and shuffles them when asked,
                // in the Home scope.
                app.renlevo.desktop.scenes.CustomHomeRows(customRows, playlists, server?.username, shuffleSeed, artwork = { id, modifier -> ServerCover(vm, id, modifier) },
                    onOpenRow = { row -> open(LibraryRoute.CustomPlaylistRowD(row.id, shuffleSeed)) }, onOpen = { open(LibraryRoute.PlaylistD(it)) },
                    onPlay = { playlist, shuffled -> scope.launch { vm.fetchPlaylistTracks(playlist.id).let { vm.playTracks(vm.prepareTracks(if (shuffled) it.shuffled() else it)) } } })
            },
            app.renlevo.desktop.scenes.HomeSection.NEW_RELEASES to {
            // New Releases: MusicBrainz's release groups of the library's artists from the last months.
            val releases by vm.newReleases.collectAsState()
            // A failed refresh is ignored. The shelf shows only while releases exist, and lists at
            // most 20.
            LaunchedEffect(vm.currentApi) { runCatching { vm.refreshNewReleases() } }
            if (releases.isNotEmpty()) androidx.compose.foundation.layout.Column {
                androidx.compose.material3.Text("New Releases", style = AppTypography.headline, color = DesktopThemeColors.colors.textPrimary)
                for (r in releases.take(20)) androidx.compose.material3.Text("${r.title} · ${r.artistName} · ${r.primaryType} · ${r.date}",
                    style = AppTypography.body, color = DesktopThemeColors.colors.textSecondary)
            }
            },
            HomeSection.RENLEVO_MIXES to { MadeForYouShelf(vm) { open(LibraryRoute.PlaylistD(it)) } },
            app.renlevo.desktop.scenes.HomeSection.FRESH_FINDS to {
                // Failures while refreshing fresh finds are ignored; a track click plays that
                // track alone.
                app.renlevo.desktop.scenes.FreshFindsHomeShelf(app.renlevo.desktop.scenes.ActionCallbacks({ runCatching { vm.refreshFreshFinds() } }, { vm.openUrl(it) }),
                    onTrack = { vm.playTracks(listOf(it)) })
            },
            app.renlevo.desktop.scenes.HomeSection.FAVORITE_ARTISTS to {
                // Favorite Artists: the starred artists, one tile each (ArtistItemContent); a click opens the artist,
                // the play button plays all its songs. Hidden while there are none.
                val artistStars by vm.artistStarsState.collectAsState()
                // The starred artist ids are the load key, so starring an artist runs the search
                // again. It is the same call the Favorites page uses.
                val (starred, _) = loaded(vm, artistStars.ids) { api -> api.search(ids = vm.musicFolderIds()) }
                val favoriteArtists = starred?.artists.orEmpty()
                if (favoriteArtists.isNotEmpty()) androidx.compose.foundation.layout.Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(app.renlevo.desktop.Dimens.small)) {
                    androidx.compose.material3.Text(app.renlevo.desktop.scenes.HomeSection.FAVORITE_ARTISTS.displayTitle, style = AppTypography.titleMedium, color = DesktopThemeColors.colors.textPrimary)
                    val play = ArtistPlayAdapter(vm.artistActions, vm, vm.player)
                    // The tile callbacks ignore a null artist; covers are clipped to the tile's
                    // shape.
                    val cell = app.renlevo.desktop.scenes.ArtistItemContent(favoriteArtists, { it?.let { a -> open(LibraryRoute.ArtistD(a)) } }, { it?.let(play) },
                        { id, _, shape, modifier -> ServerCover(vm, id, modifier.clip(shape)) })
                    app.renlevo.desktop.scenes.PagedShelfRow(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(app.renlevo.desktop.Dimens.medium)) {
                        items(favoriteArtists.size, key = { favoriteArtists[it].id }) { cell(this, it) }
                    }
                }
            },
            app.renlevo.desktop.scenes.HomeSection.RADIO_STATIONS to {
                // Radio Stations: the server's stations, one tile each; a tile plays its station. Hidden while there are none.
                val (stations, _) = loaded(vm, Unit) { api -> FetchRadioStations(api, vm)() }
                // Hidden while the stations are null or empty.
                if (!stations.isNullOrEmpty()) androidx.compose.foundation.layout.Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(app.renlevo.desktop.Dimens.small)) {
                    androidx.compose.material3.Text(app.renlevo.desktop.scenes.HomeSection.RADIO_STATIONS.displayTitle, style = AppTypography.titleMedium, color = DesktopThemeColors.colors.textPrimary)
                    // Covers are asked for at size 300, and an empty string is used when there is
                    // no URL.
                    val cell = app.renlevo.desktop.scenes.RadioStationLazyItem(stations, DesktopThemeColors.colors,
                        onStationSelected = vm::playRadioStation,
                        coverUrl = { id -> vm.coverUrlFor(id, 300).orEmpty() })
                    app.renlevo.desktop.scenes.PagedShelfRow(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(app.renlevo.desktop.Dimens.medium)) {
                        items(stations.size, key = { stations[it].id }) { cell.renderItem(this, it) }
                    }
                }
            },
        ),
        // Each data shelf's albums as SectionSortMapper names their sort; Released on This Day's from the release dates.
        shelves = ShelfKind.entries.map { kind -> HomeShelf(kind, homeShelfAlbums(bySort, app.renlevo.android.model.HomeRow.valueOf(kind.name))) } + listOf(
            HomeShelf(null, homeShelfAlbums(bySort, app.renlevo.android.model.HomeRow.NEW_RELEASES), "Recently Released"),
            HomeShelf(null, releasedToday, HomeSection.RELEASED_ON_THIS_DAY.displayTitle),
        ),
        songShelves = listOfNotNull("Discover" to discover, "Replay" to replay, "On This Day" to onThisDay, because,
            ("Your ListenBrainz" to yourListenBrainz).takeIf { vm.settingsStore.state.value.showYourListenBrainzShelf },
            HomeSection.YOUR_LAST_FM.displayTitle to yourLastFm, HomeSection.YOUR_MIXES.displayTitle to yourMixes),
        onShuffleAll = { vm.playTracks(vm.prepareTracks(songs).shuffled()) },
        onAlbumClick = { open(LibraryRoute.AlbumD(it)) },
        onAlbumPlay = { vm.playAlbum(it.id) },
        onArtistClick = { id -> open(LibraryRoute.ArtistD(vm.artists.value.firstOrNull { it.id == id } ?: Artist(id, ""))) },
        onPlaySongs = { list, index -> vm.playTracks(list, index) },
        // A song shelf's row: the song's own menu, and the hearts, Play Next, queue marks and plays as an artist's songs show them.
        songMenu = { track, play -> trackMenu(vm, track, play, { t -> albumOf(t)?.let { open(LibraryRoute.AlbumD(it)) } }, { t -> artistOf(t)?.let { open(LibraryRoute.ArtistD(it)) } }) },
        songMixer = artistSongsMixer(vm, vm.trackStarsState.collectAsState().value, vm.player.state.collectAsState().value.queue,
            discover + replay + onThisDay + because?.second.orEmpty() + yourListenBrainz + yourLastFm + yourMixes),
        currentTrackId = vm.player.state.collectAsState().value.currentTrack?.id,
        artwork = { id, modifier -> ServerCover(vm, id, modifier) },
        onPlayMode = { mode -> scope.launch { PlayModeStarter(mode, vm, app.renlevo.android.model.TrackShuffler).runSuspend() } },
        quickPlayExtras = quickPlayExtras,
        onQuickPlayExtra = vm::playQuickPlayExtra,
        onEditQuickPlay = { vm.quickPlayEditorOpen.value = true },
        randomAlbumRadio = vm.randomAlbumRadio.activeFlow.collectAsState().value.let { on ->
            app.renlevo.desktop.scenes.MenuEntry.Item(if (on) "Stop Random Album Radio" else "Random Album Radio") { if (on) vm.randomAlbumRadio.stop() else vm.randomAlbumRadio.start() }
        },
        onRemoveQuickPlayExtra = { extra -> vm.setQuickPlayExtras(quickPlayExtras - extra) },
        pinnedContent = {
            val pins by vm.homePins.collectAsState()
            app.renlevo.desktop.scenes.PinnedHomeShelves(
                pins = pins,
                coverArt = { id -> vm.coverUrlFor(id, 300).orEmpty() },
                onPinSelected = { pin ->
                    when (pin.kind) {
                        // A pinned album opens with the id, name, artist and cover the pin kept.
                        app.renlevo.android.model.HomePin.Kind.ALBUM -> open(LibraryRoute.AlbumD(Album(pin.itemId, pin.name, artist = pin.subtitle, coverArtId = pin.coverArtId)))
                        app.renlevo.android.model.HomePin.Kind.ARTIST -> open(LibraryRoute.ArtistD(Artist(pin.itemId, pin.name)))
                        // A pinned playlist opens only while it is still in the playlists list;
                        // otherwise the click does nothing.
                        app.renlevo.android.model.HomePin.Kind.PLAYLIST -> playlists.firstOrNull { it.id == pin.itemId }?.let { open(LibraryRoute.PlaylistD(it)) }
                    }
                },
                onPinRemoved = { vm.unpinFromHome(it.kind, it.itemId) },
            )
        },
        continueContent = continueRows.takeIf { it.isNotEmpty() }?.let { rows -> {
            // nowMs is read on each composition for the cards' times. Continue reads the session
            // again and picks it up. Hide adds its dedupe key, so the card and any other session
            // with the same key go away.
            app.renlevo.desktop.scenes.ContinueCardList(
                items = rows,
                nowMs = System.currentTimeMillis(),
                onContinue = { entry -> scope.launch { continueSession(vm, entry) } },
                onHide = { hiddenSessions = hiddenSessions + app.renlevo.android.model.NowPlayingRules.dedupeKey(it) },
                coverArt = { id, modifier -> ServerCover(vm, id, modifier) },
            )
        } },
    )
    // The recap is loaded through the view model. A PNG of the card is saved, and what
    // saveYearInReviewCard returns is posted to Notices.
    if (yearInReview) app.renlevo.desktop.scenes.YearInReviewLoadingScene(vm::loadYearInReviewSummary, onClose = { yearInReview = false },
        onPath = { png -> Notices.post(saveYearInReviewCard(png)) })
    // Edit Quick Play… (the Quick Play title's menu, or a tile's): the tiles of one's own, at most four.
    if (editingQuickPlay) app.renlevo.desktop.scenes.QuickPlayExtrasEditor(quickPlayExtras, app.renlevo.android.model.QuickPlayExtras.Availability.EMPTY,
        vm::quickPlayChoices, vm::setQuickPlayExtras, vm::closeQuickPlayEditor)
    // Toggles go through SelectionToggler, and moves write the order of the sections as they are
    // now. Reset replaces the layout with withDefaultHomeLayout's. Last.fm counts as connected
    // with any session key, and ListenBrainz with a non-blank token; both are read from the value,
    // not collected.
    if (customizing) app.renlevo.desktop.scenes.HomeLayoutEditor(
        order = order,
        hidden = app.renlevo.desktop.scenes.HomeSection.entries.filterNot { app.renlevo.desktop.scenes.isVisible(settings, it) }.toSet(),
        onToggle = { section -> scope.launch(block = SelectionToggler(vm, section)) },
        onMove = { from, to -> scope.launch { HomeSectionMove(vm, order, from, to).runSuspend(this) } },
        onDone = { customizing = false },
        lastfmConnected = vm.enrichmentAccounts.value.lastFmSessionKey != null,
        listenbrainzConnected = !vm.enrichmentAccounts.value.listenBrainzToken.isNullOrBlank(),
        onReset = { scope.launch { vm.settingsStore.update { app.renlevo.desktop.scenes.withDefaultHomeLayout(it) } } },
        density = settings.homeTileDensity,
        onDensityChange = { density -> scope.launch { vm.settingsStore.update { it.copy(homeTileDensity = density) } } },
        customRows = customRows,
        playlists = playlists,
        ownerName = server?.username,
        onCustomRowsChanged = vm::saveCustomHomeRows,
    )
    }
}

/** The album list of a Home data shelf: the albums of the sort [SectionSortMapper] names for [row]. */
internal fun homeShelfAlbums(bySort: Map<AlbumSortType, List<Album>>, row: app.renlevo.android.model.HomeRow): List<Album> =
    app.renlevo.android.model.SectionSortMapper.mapToSort(row)?.let { bySort[it.sortType] }.orEmpty()

/**
 * A Home shelf of playlists (Your Playlists, Pinned Playlists) under [title], the playlist cards
 * ([app.renlevo.desktop.scenes.LazyPlaylistItems]): a click opens one, its menu plays, shuffles or pins it to the top. Hidden while empty.
 */
@Composable
private fun PlaylistShelf(vm: DesktopViewModel, title: String, list: List<app.renlevo.android.model.Playlist>, open: (LibraryRoute) -> Unit) {
    // An empty list draws nothing, not even the title.
    if (list.isEmpty()) return
    val scope = rememberCoroutineScope()
    // play(false) and play(true) make the plain and shuffled card actions. The trailing Unit makes
    // the lambda return Unit instead of the launched Job.
    val play = { shuffled: Boolean -> { p: app.renlevo.android.model.Playlist ->
        scope.launch { vm.fetchPlaylistTracks(p.id).let { vm.playTracks(vm.prepareTracks(if (shuffled) it.shuffled() else it)) } }; Unit } }
    // The cards get the pinned ids from the settings, "/" as the folder separator, and pinning
    // through togglePlaylistSelection.
    val cells = app.renlevo.desktop.scenes.LazyPlaylistItems(list, vm.settingsStore.state.collectAsState().value.pinnedPlaylistIds.toSet(), false, "/",
        play(false), play(true), { p -> scope.launch { vm.togglePlaylistSelection(p) } }, DesktopThemeColors.colors, { open(LibraryRoute.PlaylistD(it)) }, { id -> vm.coverUrlFor(id, 300).orEmpty() })
    androidx.compose.foundation.layout.Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(Dimens.small)) {
        Text(title, style = AppTypography.titleMedium, color = DesktopThemeColors.colors.textPrimary)
        app.renlevo.desktop.scenes.PagedShelfRow(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(Dimens.medium)) {
            // Keys are playlist ids, so each card keeps its state when the list is reordered.
            items(list.size, key = { list[it].id }) { i -> with(cells) { content(i) } }
        }
    }
}

/** A row of My Playlist Rows, all its playlists in a grid (the row's name on Home opens it). */
@Composable
private fun CustomRowPage(vm: DesktopViewModel, route: LibraryRoute.CustomPlaylistRowD, open: (LibraryRoute) -> Unit) {
    val scope = rememberCoroutineScope()
    // When the row is gone from the custom rows, the page draws nothing.
    val row = vm.customHomeRows.collectAsState().value.firstOrNull { it.id == route.rowId } ?: return
    val playlists by vm.playlists.collectAsState()
    val play = { playlist: app.renlevo.android.model.Playlist, shuffled: Boolean ->
        scope.launch { vm.fetchPlaylistTracks(playlist.id).let { vm.playTracks(vm.prepareTracks(if (shuffled) it.shuffled() else it)) } }; Unit }
    // Paths are collapsed only for rows filled by Prefix. The separator and the username are read
    // from their values, not collected. The route's shuffle seed gives the rows the same order
    // they had on Home.
    app.renlevo.desktop.scenes.CustomRowPlaylistsScene(row.name,
        app.renlevo.android.model.CustomHomeRowUtils.filterRows(row, playlists, vm.serverConfig.value?.username, route.shuffleSeed),
        collapsePaths = row.fill is app.renlevo.android.model.CustomHomeRow.Fill.Prefix, separator = vm.settingsStore.state.value.playlistFolderSeparator,
        selected = false, onSelectPlaylist = { open(LibraryRoute.PlaylistD(it)) }, onPlayPlaylist = { play(it, false) }, onPlayPlaylistShuffled = { play(it, true) },
        artwork = { id, modifier -> ServerCover(vm, id, modifier) })
}

/** Picks up [entry], a session playing elsewhere: its queue as the server keeps it, at its track and position now. */
private suspend fun continueSession(vm: DesktopViewModel, entry: app.renlevo.android.model.NowPlayingEntry) {
    // Signed out, nothing happens.
    val api = vm.currentApi ?: return
    // What that player plays now: the card was loaded with Home, a track or more ago.
    val now = api.fetchNowPlaying().firstOrNull { it.playerName == entry.playerName && it.username == entry.username } ?: entry
    // A failing getPlayQueue gives null to pickup instead of aborting.
    val pickup = app.renlevo.android.model.NowPlayingRules.pickup(now, runCatching { api.getPlayQueue() }.getOrNull())
    // Plays at once from pickup's index and position with the tracks prepared.
    vm.player.restoreQueue(vm.prepareTracks(pickup.tracks), pickup.index, pickup.positionMs, paused = false)
}

@Composable
private fun AlbumPageContent(vm: DesktopViewModel, album: Album, backStack: SnapshotStateList<LibraryRoute>, genre: String? = null,
    addToPlaylist: (List<Track>, String) -> Unit) {
    val open: (LibraryRoute) -> Unit = { backStack.add(it) }
    // A null from loadAlbum becomes an error, so loaded marks the page failed.
    val (albumAndTracks, failed) = loaded(vm, album.id) { vm.loadAlbum(album.id) ?: error("no album") }
    val stars by vm.albumStarsState.collectAsState()
    // Until the load answers, the album passed in is shown.
    val shown = albumAndTracks?.first ?: album
    val scope = rememberCoroutineScope()
    // Opened from a genre, the page keeps to that genre's songs until Show Full Album.
    var onlyGenre by remember(album.id, genre) { mutableStateOf(genre != null) }
    // Similar albums load once the album and its tracks are in, and again when they change.
    LaunchedEffect(album.id, albumAndTracks) { albumAndTracks?.let { (a, t) -> vm.loadAlbumSimilar(a, t) } }
    val similarAlbums by vm.similarAlbumsState().collectAsState()
    // A similar artist opens its page (the server's artist of the name, `resolveArtist`); one the server does not hold is told in a toast.
    val notOnServer = remember(album.id) { mutableStateOf<String?>(null) }
    // The artists like the album's artist (AlbumSuggestionsLoader) and the similar songs, as Settings shows them.
    val artistShelf = albumSimilarArtistsShelf(vm, scope, { open(LibraryRoute.ArtistD(it)) }) { notOnServer.value = it }
    // A similar song plays the whole similar list, starting at that song's index.
    val songShelf = albumSimilarTracksShelf(vm, { vm.playTracks(vm.similarTracks.value, vm.similarTracks.value.indexOf(it)) }, null)
    // The toast shows once per name. Setting the value back to null lets the same name show again.
    LaunchedEffect(notOnServer.value) { notOnServer.value?.let { vm.toasts.show("$it is not on this server.", androidx.compose.material.icons.Icons.Filled.Warning); notOnServer.value = null } }
    // Set by offerResume when a resume point exists. Playing from the first row goes through
    // offerResume, while any other row plays at once from its index.
    var resume by remember(album.id) { mutableStateOf<Pair<app.renlevo.desktop.data.ResumePoint, List<Track>>?>(null) }
    // Tracks are corrected first, then genreGroup narrows them to the route's genre while
    // onlyGenre is on.
    val group = albumAndTracks?.second?.let { corrected(vm, it) }?.let { all -> genreGroup(all, genre, onlyGenre) }
    val look by vm.settingsStore.state.collectAsState()
    // The popular songs (Settings' popular-songs source) show a flame in the songs table.
    albumAndTracks?.let { (a, t) -> app.renlevo.desktop.scenes.PopularTracksEffect(vm, a, t) }
    // Its ids are provided as LocalTagSet, and the popular source shows only when the set is not
    // empty.
    val popular by vm.popularTrackIds.collectAsState()
    // With Filled, the page's text takes the tone of the cover under the tint (FilledPageTone).
    app.renlevo.desktop.scenes.FilledPageToned(shown.coverArtId, look.artworkTreatment.isFilled, look.artworkTintStrength) { androidx.compose.runtime.CompositionLocalProvider(app.renlevo.desktop.scenes.LocalTagSet provides popular) { AlbumPage(
        genreFilter = group?.let { GenreFilterStrip.forFullAlbum(it) { onlyGenre = !onlyGenre } },
        album = vm.artistNameCorrections.corrections.collectAsState().value.let { vm.artistNameCorrections.applyToAlbums(listOf(shown)).single() },
        tracks = group?.items,
        error = if (failed) "Couldn't load this album." else null,
        onPlay = { list, index -> if (index != 0) vm.playCollection(shown.id, "album", list, index) else scope.launch { offerResume(vm, shown, list) { resume = it } } },
        onShuffle = { vm.playTracks(it.shuffled()) },
        onAddToQueue = { vm.queueList(it) },
        onPlayNext = { vm.queueNext(it) },
        isFavorite = stars.isFavorite(shown.id, shown.isStarred),
        onToggleFavorite = { vm.toggleAlbumFavorite(shown) },
        pin = pinButton(vm, app.renlevo.android.model.HomePinUtils.albumToPin(shown)),
        onDownload = { vm.scope.launch { AlbumDownload(vm, shown).runSuspend(this) } },
        onSendToRockbox = rockboxSend(vm)?.let { send -> { send(BrowseTarget.Album(shown.id)) } },
        onArtistClick = { id -> open(LibraryRoute.ArtistD(Artist(id, shown.creditLine.firstOrNull { it.id == id }?.name.orEmpty()))) },
        artwork = { id, modifier -> ServerCover(vm, id, modifier) },
        filled = look.artworkTreatment.isFilled,
        customTags = androidx.compose.runtime.produceState(emptyList(), album.id) { with(app.renlevo.desktop.scenes.AlbumTracksProducer(CustomTagsFetcher(vm)::fetchTracks, album)) { produceTracks() } }.value,
        // A similar song's menu (Show on Last.fm, ListenBrainz, as Settings offers them for an account linked (ScrobbleGate), MusicBrainz) is SimilarTracksShelf's,
        // as are the similar songs the library lacks, unless Settings hides entries not in the library.
        similar = { SimilarRows(songShelf.tracks.takeIf { songShelf.shown }.orEmpty(), similarAlbums, { songShelf.onPlay?.invoke(songShelf.tracks[it]) }, { open(LibraryRoute.AlbumD(it)) },
            artistShelf.names.takeIf { artistShelf.shown }.orEmpty(), artistShelf.source, songShelf) { name -> artistShelf.onFind?.invoke(name) } },
        popularSource = look.popularTrackSource.takeIf { popular.isNotEmpty() },
        onAddToPlaylist = addToPlaylist,
        onRate = { tracks, stars, _ -> tracks.forEach { vm.rate(it.id, stars) } },
        onShowArtist = { track -> artistOf(track)?.let { open(LibraryRoute.ArtistD(it)) } },
    ) } }
    // An album left partway through asks whether to continue there.
    resume?.let { (point, list) ->
        androidx.compose.ui.window.Popup(onDismissRequest = { resume = null }, properties = androidx.compose.ui.window.PopupProperties(focusable = true)) {
            // Continue plays from the stored track and position. Start Over removes the resume
            // point in the view model's scope and then plays from the start.
            ContinuePrompt(point.trackIndex, point.trackCount, albumTitle = shown.name,
                onContinue = { resume = null; vm.playCollection(shown.id, "album", list, point.trackIndex, point.positionMs) },
                onStartOver = { resume = null; vm.scope.launch { ResumePointRemoval(vm, shown.id to "album")(this) }; vm.playCollection(shown.id, "album", list) },
                onCancel = { resume = null })
        }
    }
}

/** Plays [tracks] of [album] from the start, or hands [offer] its resume point where one is kept (Settings, Remember playlist position). */
internal suspend fun offerResume(vm: DesktopViewModel, album: Album, tracks: List<Track>, offer: (Pair<app.renlevo.desktop.data.ResumePoint, List<Track>>) -> Unit) {
    // resolveAlbumPoint gets the album id, the resume setting, false, the track ids, a fetch
    // through AlbumResumeFetch and a lambda that gives null.
    val point = ResumePointResolver.resolveAlbumPoint(album.id, vm.settingsStore.state.value.playback.isResumeEnabled(), false,
        tracks.map { it.id }, { AlbumResumeFetch(vm.scope, vm, album).execute() }, { null })
    // A null point plays the album from the start; any other point goes to offer with the same
    // tracks.
    if (point == null) vm.playCollection(album.id, "album", tracks) else offer(point to tracks)
}

/** Plays [playlist] from its card: from the start, or, where its resume point is kept (Settings, Remember position in playlists and albums), [state] takes the point and the songs for the prompt that asks. */
internal fun playPlaylistFromTile(scope: kotlinx.coroutines.CoroutineScope, vm: AppState, state: androidx.compose.runtime.MutableState<Triple<app.renlevo.desktop.data.ResumePoint?, List<Track>, Pair<String, String>?>>, playlist: app.renlevo.android.model.Playlist) {
    scope.launch {
        // Tracks are fetched and prepared before resolving, so Continue and Start Over play the
        // same tracks the prompt was built from.
        val tracks = vm.prepareTracks(vm.fetchPlaylistTracks(playlist.id))
        val point = ResumePointResolver.resolveAlbumPoint(playlist.id, vm.settingsStore.state.value.playback.isResumeEnabled(), false,
            tracks.map { it.id }, { PlaylistResumeFetch(vm.scope, vm, playlist).execute() }, { null })
        // The source is (playlist id, "playlist"), the kind that playCollection gets from here.
        if (point == null) vm.playCollection(playlist.id, "playlist", tracks) else state.value = Triple(point, tracks, playlist.id to "playlist")
    }
}

/** The album page's Similar Songs (a press plays them from there), Similar Albums (a press opens one) and Similar Artists (a press opens one). */
@Composable
private fun SimilarRows(songs: List<Track>, albums: List<Album>, onSong: (Int) -> Unit, onAlbum: (Album) -> Unit,
    artists: List<String>, artistSource: app.renlevo.android.model.EnrichmentService?, songShelf: app.renlevo.desktop.scenes.SimilarTracksShelf, onArtist: (String) -> Unit) {
    androidx.compose.foundation.layout.Column(Modifier.padding(top = Dimens.medium)) {
        // The title adds the source's label after a dot, so a source labelled X gives "Similar
        // Artists · X"; with no source, only "Similar Artists".
        if (artists.isNotEmpty()) SimilarRow(listOfNotNull("Similar Artists", artistSource?.label).joinToString(" · "), artists) { onArtist(artists[it]) }
        // Labels are title and artist joined by a dot, without the artist when it is null. Each
        // entry has its own menu from the shelf.
        if (songs.isNotEmpty()) SimilarRow("Similar Songs", songs.map { listOfNotNull(it.title, it.artist).joinToString(" · ") }, { songShelf.buildMenuForTrack(songs[it]) }, onSong)
        val others = songShelf.filteredNotInLibrary
        // Songs the library lacks get a menu but do nothing on click.
        if (others.isNotEmpty()) SimilarRow("Not in Your Library", others.map { "${it.title} · ${it.artistName}" }, { songShelf.buildMenuForEnrichment(others[it]) }) {}
        if (albums.isNotEmpty()) SimilarRow("Similar Albums", albums.map { listOfNotNull(it.name, it.artist).joinToString(" · ") }) { onAlbum(albums[it]) }
    }
}

@Composable
private fun SimilarRow(title: String, labels: List<String>, menu: (Int) -> List<androidx.compose.foundation.ContextMenuItem> = { emptyList() }, onClick: (Int) -> Unit) {
    Text(title, style = AppTypography.title, color = DesktopThemeColors.colors.textPrimary, modifier = Modifier.padding(vertical = Dimens.xSmall))
    androidx.compose.foundation.layout.Row(Modifier.horizontalScroll(androidx.compose.foundation.rememberScrollState()),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(Dimens.small)) {
        // Every label is a secondary button. Its index goes to onClick and to menu, and a
        // right-click opens menu(i), which is empty by default.
        labels.forEachIndexed { i, label -> androidx.compose.foundation.ContextMenuArea({ menu(i) }) { primaryButton(label, { onClick(i) }, primary = false) } }
    }
}

/** [tracks] as an album page shows them from [genre]: only the songs of that genre while [onlyGenre] and some, not all, are. */
internal fun genreGroup(tracks: List<Track>, genre: String?, onlyGenre: Boolean): AlbumGroup<Track> {
    // With no genre, matching is empty. With 3 of 10 tracks in the genre, the group counts 3 of
    // 10.
    val matching = genre?.let { g -> AlbumGroup.filterTracks(tracks, g) }.orEmpty()
    val group = AlbumGroup(tracks, onlyGenre, genre, matching.size, tracks.size)
    // The items become the 3 matching tracks only while onlyGenre is on and canFilter allows it;
    // otherwise all 10 stay.
    return if (onlyGenre && group.canFilter) group.copy(items = matching) else group
}

/** What an artist's page shows besides the artist itself. */
internal class ArtistPageData(val albums: List<Album>, val tracks: List<Track>, val appearsOn: List<Album>, val popular: List<Track>)

internal suspend fun loadArtistPage(vm: DesktopViewModel, api: app.renlevo.android.api.SubsonicApi, artist: Artist): ArtistPageData {
    val route = LibraryRoute.ArtistD(artist)
    /**
     * Own albums and tracks come from one loadArtistAlbums call.
     */
    val own = vm.loadArtistAlbums(artist.id)
    /**
     * Appears-on leaves out the artist's own albums by id.
     */
    val appearsOn = appearsOnAlbums(vm, api, artist, own.albums)
    // The server's top songs, each the best copy of the artist's albums; without them, its most played songs.
    val popular = mutableStateOf(emptyList<Track>())
    /**
     * A failure while loading top songs is dropped here.
     */
    runCatching { kotlinx.coroutines.coroutineScope { ArtistTopSongsLoad(vm, route, popular)(this) } }
    /**
     * Only when top songs filled nothing does the popular-tracks loader run. Its failure is not
     * caught, so it fails the whole page load.
     */
    if (popular.value.isEmpty()) kotlinx.coroutines.coroutineScope { ArtistPopularTracksLoader(vm, route, popular)(this) }
    return ArtistPageData(own.albums, own.tracks, appearsOn, popular.value)
}

/** Albums of other artists whose songs credit [artist]: the albums of the songs the api's searchTracks finds of it, less its [own]. */
internal suspend fun appearsOnAlbums(vm: DesktopViewModel, api: app.renlevo.android.api.SubsonicApi, artist: Artist, own: List<Album>): List<Album> =
    runCatching { app.renlevo.android.api.searchTracks(api, artist.id, artist.name, vm.musicFolderIds()).songs }.getOrDefault(emptyList())
        .let { app.renlevo.android.model.ArtistCatalogHelper.findArtistAlbums(artist.id, it, emptyList(), own.mapTo(HashSet()) { album -> album.id }, own) }

@Composable
private fun ArtistPageContent(vm: DesktopViewModel, artist: Artist, backStack: SnapshotStateList<LibraryRoute>) {
    val open: (LibraryRoute) -> Unit = { backStack.add(it) }
    // Loaded once per artist id.
    val (data, _) = loaded(vm, artist.id) { api -> loadArtistPage(vm, api, artist) }
    // Last.fm's biography and listeners (the server's biography first) and the similar artists, with where they came from (ArtistDetailsLoader).
    val source = remember(artist.id) { mutableStateOf<app.renlevo.android.model.EnrichmentService?>(null) }
    val enrichment = remember(artist.id) { mutableStateOf<app.renlevo.android.api.enrich.ArtistEnrichment?>(null) }
    // Runs once per artist while signed in; loadArtistAbout fills the source and the enrichment.
    LaunchedEffect(artist.id) { vm.currentApi?.let { loadArtistAbout(vm, LibraryRoute.ArtistD(artist), it, source, enrichment) } }
    // A similar artist opens its page (SimilarArtistOpener); one the server does not hold is told in a toast.
    val notOnServer = remember(artist.id) { mutableStateOf<String?>(null) }
    // Shows each name once, then clears it so the same name can show again.
    LaunchedEffect(notOnServer.value) { notOnServer.value?.let { vm.toasts.show("$it is not on this server.", androidx.compose.material.icons.Icons.Filled.Warning); notOnServer.value = null } }
    val stars by vm.artistStarsState.collectAsState()
    val tracks = corrected(vm, data?.tracks.orEmpty())
    // What Last.fm (listeners, tags, biography) and MusicBrainz (other names) say of the artist, under its name.
    val (about, _) = loaded(vm, "about " + artist.id to enrichment.value) { _ -> artistAbout(vm, artist, enrichment.value) }
    // Correct Name… shows the artist under another name across the library; Undo Name Correction gives it back its own.
    val names by vm.artistNameCorrections.corrections.collectAsState()
    val scope = rememberCoroutineScope()
    var correcting by remember { mutableStateOf(false) }
    // The dialog starts from the current correction, or from the server's name. Saving launches
    // ArtistNameCorrection with a route whose artist carries the new name.
    if (correcting) app.renlevo.desktop.scenes.TextInputDialog("Correct Artist Name", "Save", names[artist.name] ?: artist.name, onDismiss = { correcting = false },
        onConfirm = { name -> correcting = false; scope.launch { ArtistNameCorrection(vm, LibraryRoute.ArtistD(artist.copy(name = name)))() } })
    val look by vm.settingsStore.state.collectAsState()
    val albumSort by vm.artistAlbumSortState.collectAsState()
    // Undo shows only while a correction exists. The album sort button moves to the next sort in
    // artistAlbumSorts and wraps around, so with three sorts the third goes back to the first.
    // Similar names are matched to library artists ignoring case; names not found get an Artist
    // with an empty id.
    app.renlevo.desktop.scenes.FilledPageToned(artist.coverArtId, look.artistPageArtworkTreatment.isFilled, look.artworkTintStrength) { ArtistPage(
        artist = artist.copy(name = names[artist.name] ?: artist.name),
        nameActions = listOfNotNull("Correct Name…" to { correcting = true },
            names[artist.name]?.let { "Undo Name Correction" to { scope.launch { NameCorrectionRemover(vm, artist.name).runSuspend(this) }; Unit } }),
        about = about,
        albums = data?.albums?.let { vm.artistNameCorrections.applyToAlbums(albumSort.sortAlbums(it)) },
        // The albums' order: a press takes the next one, which the pages after keep.
        albumSort = albumSort.label to { ArtistAlbumSortRef(vm)(app.renlevo.android.model.artistAlbumSorts.let { it[(it.indexOf(albumSort) + 1) % it.size] }) },
        appearsOn = data?.appearsOn.orEmpty(),
        popular = vm.artistNameCorrections.applyTo(data?.popular.orEmpty()),
        similar = enrichment.value?.similarArtists.orEmpty().map { name -> vm.artists.value.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: Artist("", name) },
        similarSource = source.value?.label,
        onPlayAll = { vm.playTracks(tracks) },
        hasSongs = tracks.isNotEmpty(),
        onShuffle = { vm.playTracks(tracks.shuffled()) },
        onAllSongs = { open(LibraryRoute.ArtistAllSongsD(artist)) },
        onAppearsOnSongs = { open(LibraryRoute.ArtistAppearsOnSongsD(artist)) },
        onPlayPopular = { list, index -> vm.playTracks(list, index) },
        onAlbumClick = { open(LibraryRoute.AlbumD(it)) },
        onAlbumPlay = { vm.playAlbum(it.id) },
        onArtistClick = { other -> scope.launch { SimilarArtistOpener(vm, other.name, backStack, notOnServer)(this) } },
        isFavorite = stars.isFavorite(artist.id, artist.isStarred),
        onToggleFavorite = { vm.toggleArtistFavorite(artist) },
        pin = pinButton(vm, app.renlevo.android.model.HomePinUtils.artistToPin(artist)),
        artwork = { id, modifier -> ServerCover(vm, id, modifier) },
        filled = look.artistPageArtworkTreatment.isFilled,
        mixer = artistSongsMixer(vm, vm.trackStarsState.collectAsState().value, vm.player.state.collectAsState().value.queue, data?.popular.orEmpty()),
        songMenu = { track, play -> trackMenu(vm, track, play, { t -> albumOf(t)?.let { open(LibraryRoute.AlbumD(it)) } }, { t -> artistOf(t)?.let { open(LibraryRoute.ArtistD(it)) } }) },
        currentTrackId = vm.player.state.collectAsState().value.currentTrack?.id,
    ) }
}

/** What an artist's song rows show beside each song: its star, Play Next, its place in the queue, its plays. */
internal fun artistSongsMixer(vm: DesktopViewModel, songStars: app.renlevo.android.model.FavoriteIds, queue: List<Track>, songs: List<Track>) =
    app.renlevo.desktop.scenes.MixResolver(songStars, { vm.queueNext(listOf(it)) }, queue.mapTo(HashSet()) { it.id },
        { song -> queue.indexOfFirst { it.id == song.id }.takeIf { it >= 0 }?.let(vm.player::removeQueueItem) },
        songs.associate { it.id to (it.playCount ?: 0) })

/** "Also known as" from MusicBrainz, then Last.fm's listeners, plays and tags, and the biography of [lastFm] (ArtistDetailsLoader's); blank when none answers. */
internal suspend fun artistAbout(vm: DesktopViewModel, artist: Artist, lastFm: app.renlevo.android.api.enrich.ArtistEnrichment?): String {
    // A failed alias lookup gives an empty list.
    val aliases = runCatching { vm.artistAliases(artist) }.getOrDefault(emptyList())
    // Lines, in order: aliases, a Last.fm line, and the biography; missing parts are skipped. With
    // only 1200 listeners and two tags, the Last.fm line reads "Last.fm: 1200 listeners · a, b".
    return listOfNotNull(
        aliases.takeIf { it.isNotEmpty() }?.joinToString(", ", prefix = "Also known as "),
        lastFm?.let { e -> listOfNotNull(e.listeners?.let { "$it listeners" }, e.playCount?.let { "$it plays" }, e.tags.take(5).joinToString(", ").ifEmpty { null })
            .takeIf { it.isNotEmpty() }?.joinToString(" · ", prefix = "Last.fm: ") },
        lastFm?.biography,
    ).joinToString("\n")
}

/** All songs of an artist, or the songs it appears on in other artists' albums, in the songs table. */
@Composable
private fun ArtistSongs(vm: DesktopViewModel, artist: Artist, appearsOn: Boolean, open: (LibraryRoute) -> Unit, addToPlaylist: (List<Track>, String) -> Unit) {
    // Keyed on the artist and the mode, so switching between all songs and appears-on loads again.
    val (songs, failed) = loaded(vm, artist.id to appearsOn) { api ->
        val own = vm.loadArtistAlbums(artist.id)
        // The appears-on branch empties the track list before MergedAlbumTracksLoader runs, then
        // returns vm.albumTracks' value afterwards.
        if (!appearsOn) own.tracks
        // The songs of the albums that credit the artist, through MergedAlbumTracksLoader, which hands them to the view model's track list.
        else { vm.setTrackList(emptyList()); MergedAlbumTracksLoader(vm, appearsOnAlbums(vm, api, artist, own.albums), artist.id, mutableStateOf(emptyList()))(); vm.albumTracks.value }
    }
    // A table state per artist and mode.
    val state = remember(artist.id, appearsOn) { SongsTableState() }
    // The items while the artist's songs load and when it has none (or they fail to load); the songs table (which pages the
    // library's songs when handed none) only with the artist's songs.
    if (songs.isNullOrEmpty()) androidx.compose.foundation.lazy.LazyColumn {
        // No songs, or a failure, shows the no-songs item. While still loading, appears-on mode
        // shows its own item, and all-songs mode shows the loading item.
        item { (if (songs != null || failed) ArtistAllSongsPlaceholders.noSongsLambda else if (appearsOn) ArtistAppearsOnSongsComposables.itemLambda
            else ArtistAllSongsPlaceholders.loadingLambda)(this) }
    } else SongsScene(corrected(vm, songs), state, vm, open, addToPlaylist)
}

/** The toast for a finished add to playlists. */
private fun reportAdded(vm: DesktopViewModel, session: app.renlevo.android.model.PlaylistEditSession?) =
    app.renlevo.desktop.scenes.AddToPlaylistPrompt.reportSelection(session, vm.toasts::showAddedToPlaylists, {}, {}, vm.toasts::showChange, {})

/**
 * Moves the song at [from] to [to] in [playlist] on the server ([app.renlevo.android.api.PlaylistActions.reorderPlaylist]),
 * sent only while the playlist still holds the songs of [tracksState]; the page then shows the new order, or a toast says why not.
 */
internal suspend fun movePlaylistTrack(vm: DesktopViewModel, playlist: app.renlevo.android.model.Playlist, tracksState: androidx.compose.runtime.MutableState<List<Track>>, from: Int, to: Int) {
    // Signed out, nothing is sent.
    val api = vm.currentApi ?: return
    val songs = tracksState.value
    // The new order is a permutation of indices. With 4 songs, moving 0 to 2 gives [1, 2, 0, 3].
    val order = songs.indices.toMutableList().apply { add(to, removeAt(from)) }
    val outcome = app.renlevo.android.api.PlaylistActions.reorderPlaylist(api, playlist.id, songs.map { it.id }, order)
    // A message from describeResult is shown as a warning toast. With none, tracksState takes the
    // songs in the new order.
    app.renlevo.android.api.PlaylistActions.describeResult(outcome, playlist.name, true)?.let { vm.toasts.show(it, androidx.compose.material.icons.Icons.Filled.Warning) }
        ?: run { tracksState.value = order.map(songs::get) }
}

/** Runs one playlist change on the server, then reloads the playlists; a failure goes to the view model's error. */
private suspend fun playlistEdit(vm: DesktopViewModel, change: suspend (app.renlevo.android.api.SubsonicApi) -> Unit) {
    // Signed out, nothing runs, not even the refresh.
    val api = vm.currentApi ?: return
    runCatching { change(api) }.onFailure { vm.setErrorMessage(it.message) }
    // Playlists are refreshed after a failure as well.
    vm.refreshPlaylists()
}

@Composable
private fun PlaylistPageContent(vm: DesktopViewModel, playlist: app.renlevo.android.model.Playlist, addToPlaylist: (List<Track>, String) -> Unit, backStack: SnapshotStateList<LibraryRoute>, close: () -> Unit) {
    val scope = rememberCoroutineScope()
    var version by remember { mutableStateOf(0) }
    // Offline Mode or an unreachable server. It is part of the load key, so a change in the
    // connection loads the page again from the other source.
    val fromMemory = vm.settingsStore.state.collectAsState().value.offlineOnly ||
        vm.healthMonitor.state.collectAsState().value == app.renlevo.desktop.data.ConnectionState.UNREACHABLE
    // Retry bumps version, which changes the key and reads again.
    val (read, failed) = loaded(vm, Triple(playlist.id, version, fromMemory)) {
        vm.playlistLoading.value = true
        // playlistLoading is cleared in finally, after a failure as well.
        try { PlaylistDetailLoader(fromMemory, vm).load(playlist.id) } finally { vm.playlistLoading.value = false }
    }
    val loadedTracks = read?.tracks
    // The songs the server lists that did not decode, as the load and then each refresh count them.
    val undecodable = remember(read) { mutableStateOf(read?.undecodableSongCount ?: 0) }
    // What the page shows: the loaded songs, then the list as a removal leaves it.
    val tracksState = remember(loadedTracks) { mutableStateOf(loadedTracks.orEmpty()) }
    // Null until the first read, which keeps the scene loading. After that, the list in
    // tracksState is shown, as removals and moves leave it.
    val tracks = loadedTracks?.let { tracksState.value }
    // A change to this playlist, from here or elsewhere, shows once the server has it; the page shows the read
    // as it runs, and a read that failed, whose Retry reads again.
    val refreshing = remember { mutableStateOf(false) }
    // Remembered per read, so a new read clears any refresh error.
    val refreshError = remember(read) { mutableStateOf<String?>(null) }
    // Built again for each loaded list. The effect below restarts with it and collects MessageBus
    // refreshes into it.
    val refresh = remember(tracksState) { PlaylistRefreshCollector(backStack, vm, scope, mutableStateOf(0), undecodable, tracksState, refreshing, refreshError) }
    LaunchedEffect(refresh) { app.renlevo.android.api.MessageBus.refreshesFlow.collect(refresh) }
    val playlists by vm.playlists.collectAsState()
    val mirroredIds by vm.playlistMirror.mirroredIdsFlow.collectAsState()
    val playback by vm.player.state.collectAsState()
    // The entry from the refreshed playlists comes first, so a rename shows here.
    val shown = playlists.firstOrNull { it.id == playlist.id } ?: playlist
    // Editable unless readonly is exactly true; null counts as editable.
    val editable = shown.readonly != true
    var info by remember { mutableStateOf<Track?>(null) }
    var mixing by remember { mutableStateOf<List<Track>?>(null) }
    androidx.compose.foundation.layout.Box(androidx.compose.ui.Modifier.fillMaxSize()) {
    androidx.compose.foundation.layout.Column(androidx.compose.ui.Modifier.fillMaxSize()) {
        // Pin to Home is offered only for editable playlists.
        if (editable) pinButton(vm, app.renlevo.android.model.HomePinUtils.playlistToPin(shown)).let { (label, onPin) -> primaryButton(label, onPin, primary = false,
            modifier = androidx.compose.ui.Modifier.padding(horizontal = Dimens.horizontalPadding)) }
        // Offered only while a Rockbox player is picked.
        rockboxSend(vm)?.let { send -> primaryButton(app.renlevo.desktop.scenes.RockboxTracks.buildSendLabel(null), { send(BrowseTarget.Playlist(playlist.id)) }, primary = false) }
        val songs = tracks?.let { corrected(vm, it) }.orEmpty()
        // Download All records the ids under this playlist for offline use, then saves and
        // downloads the songs. The downloaded count counts songs whose id is in the download
        // records. Remove Downloads drops this playlist's record and deletes only the songs that
        // no other offline playlist lists. Sync and Stop Syncing appear one at a time by mirror
        // state. Delete waits for the server edit, then closes the page.
        PlaylistDetailScene(
            playlist = shown.takeIf { tracks != null },
            tracks = songs,
            isLoading = tracks == null && !failed,
            loadError = if (failed) "Couldn't load this playlist." else null,
            onPlayAll = { vm.playTracks(songs) },
            onShuffleAll = { vm.playTracks(songs.shuffled()) },
            onTrackClick = { list, index -> vm.playTracks(list, index) },
            onStartRadio = vm::startInstantMix,
            onRetry = { version++ },
            unreadTracksCount = undecodable.value,
            isRefreshing = refreshing.value,
            refreshError = refreshError.value,
            onRefresh = { scope.launch { refresh.refreshPlaylist(playlist.id) }; Unit },
            sortOrder = app.renlevo.android.model.SortOrder.entries.firstOrNull { it.name == vm.settingsStore.state.collectAsState().value.playlistTrackSort }
                ?: app.renlevo.android.model.SortOrder.DEFAULT,
            onSortChange = vm.playlistSortReference(),
            onDownloadAll = { vm.offlinePlaylists.addToPlaylist(playlist.id, songs.map { it.id }); vm.scope.launch { PlaylistTrackSaver(vm, LibraryRoute.PlaylistD(shown), songs).saveTracksToPlaylist(this); TracksDownloadJob(vm, songs).execute(this) }; Unit },
            downloadedCount = vm.downloads.records.collectAsState().value.map { it.trackId }.toSet().let { kept -> songs.count { it.id in kept } },
            pinnedIds = vm.downloads.records.collectAsState().value.map { it.trackId }.toSet(),
            onDownloadTrack = { track -> vm.scope.launch { vm.saveTrack(track) }; Unit },
            currentTrackId = playback.currentTrack?.id,
            isPlaying = playback.isPlaying,
            // Songs another downloaded playlist holds stay.
            isPinned = playlist.id in vm.settingsStore.state.collectAsState().value.pinnedPlaylistIds,
            onPin = { scope.launch { vm.togglePlaylistSelection(shown) }; Unit },
            onRemoveDownloads = {
                vm.offlinePlaylists.removeFromPlaylist(playlist.id)
                val kept = vm.offlinePlaylists.getAllPlaylists().values.flatten().toSet()
                vm.scope.launch { songs.filter { it.id !in kept }.forEach { vm.downloads.deleteDownload(it.id) } }; Unit
            },
            onSync = { vm.scope.launch { vm.setPlaylistMirrored(playlist.id, true) }; Unit }.takeIf { playlist.id !in mirroredIds },
            onStopSyncing = { delete: Boolean -> vm.scope.launch { vm.setPlaylistMirrored(playlist.id, false, delete) }; Unit }.takeIf { playlist.id in mirroredIds },
            playlistOnlyDownloads = remember(mirroredIds, vm.downloads.records.collectAsState().value) { vm.playlistOnlyDownloads(playlist.id) },
            onRename = { name: String -> scope.launch { playlistEdit(vm) { it.updatePlaylistDetails(playlist.id, name = name) } }; Unit }.takeIf { editable },
            onSaveDetails = { name: String, comment: String, public: Boolean -> vm.scope.launch { playlistEdit(vm) { it.updatePlaylistDetails(playlist.id, name, comment, public) } }; Unit }.takeIf { editable },
            // The header asks for the playlist's cover, a row for its song's.
            coverArt = { id, modifier -> ServerCover(vm, if (id == playlist.id) shown.coverArtId ?: id else id, modifier) },
            onDelete = { scope.launch { playlistEdit(vm) { it.deletePlaylist(playlist.id) }; close() }; Unit }.takeIf { editable },
            onPlayNextAll = { vm.queueNext(it) },
            onQueueAll = { vm.queueList(it) },
            onMixWithPlaylist = { mixing = it },
            onCopyLink = { vm.scope.launch { CopyShareLinkTask(vm, vm.toasts, playlist.id).runSuspend() }; Unit },
            onRemoveTracks = { indices: List<Int> -> scope.launch { vm.removeTracksAndReload(LibraryRoute.PlaylistD(shown), indices, tracksState, vm.toasts); vm.refreshPlaylists() }; Unit }.takeIf { editable },
            onMoveTrack = { from: Int, to: Int -> scope.launch { movePlaylistTrack(vm, shown, tracksState, from, to) }; Unit }.takeIf { editable },
            actions = app.renlevo.desktop.scenes.TrackActions(
                play = { vm.playTracks(it) },
                queue = { vm.queueList(it) },
                addToPlaylist = { addToPlaylist(it, app.renlevo.desktop.scenes.GenreUtils.songCountLabel(it.size).orEmpty()) },
                download = { chosen -> vm.scope.launch { chosen.forEach { vm.saveTrack(it) } } },
                sendToRockbox = rockboxSend(vm)?.let { send -> { chosen: List<Track> -> send(BrowseTarget.Tracks(chosen.map(Track::id))) } },
                rate = { chosen, stars -> chosen.forEach { vm.rate(it.id, stars) } },
            ),
            onClose = close,
            // A row's menu: the song's own actions.
            onPlayTrackNext = { vm.queueNext(listOf(it)) },
            onQueueTrack = { vm.queueList(listOf(it)) },
            onAddTrackToPlaylist = { addToPlaylist(listOf(it), it.title) },
            onOpenAlbum = { track -> albumOf(track)?.let { backStack.add(LibraryRoute.AlbumD(it)) } },
            onOpenArtist = { track -> artistOf(track)?.let { backStack.add(LibraryRoute.ArtistD(it)) } },
            onShowTrackInfo = { info = it },
            onCopyTrackLink = { track -> vm.scope.launch { CopyShareLinkTask(vm, vm.toasts, track.id).runSuspend() }; Unit },
            onRate = { track, stars -> vm.rate(track.id, stars) },
            modifier = androidx.compose.ui.Modifier.weight(1f),
        )
    }
    // The downloaded flag reads the records' value when the panel is composed.
    info?.let { track -> app.renlevo.desktop.scenes.TrackInfoPanel(track, onDismiss = { info = null }, isDownloaded = vm.downloads.records.value.any { it.trackId == track.id }) }
    // Mix offers every other playlist. When mixWithPlaylist returns false, the unreadable-playlist
    // warning is shown.
    mixing?.let { songs ->
        MixWithPlaylistDialog(playlists.filter { it.id != playlist.id }, { mixing = null }) { other ->
            mixing = null
            vm.scope.launch { if (!vm.mixWithPlaylist(songs, other)) vm.toasts.show(app.renlevo.android.model.PlaylistMix.UNREADABLE, androidx.compose.material.icons.Icons.Filled.Warning) }
        }
    }
    }
}

/** Mix with Playlist's picker: the other [playlists], or a line saying there are none. */
@Composable
private fun MixWithPlaylistDialog(playlists: List<app.renlevo.android.model.Playlist>, onDismiss: () -> Unit, onPick: (app.renlevo.android.model.Playlist) -> Unit) {
    val colors = AppTheme.colors
    // The only button is Cancel. Picking a playlist calls onPick, and the caller closes the
    // dialog.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(app.renlevo.android.model.PlaylistMix.SHEET_TITLE, style = AppTypography.titleMedium, color = colors.textPrimary) },
        text = {
            androidx.compose.foundation.layout.Column {
                // The line shows when the list is empty; the playlists below it are clickable
                // rows.
                if (playlists.isEmpty()) Text(app.renlevo.android.model.PlaylistMix.NO_OTHER_PLAYLISTS, color = colors.textSecondary)
                playlists.forEach { other ->
                    Text(other.name, color = colors.textPrimary, style = AppTypography.bodyMedium,
                        modifier = Modifier.fillMaxWidth().tileClickable { onPick(other) }.padding(vertical = 6.dp))
                }
            }
        },
        containerColor = colors.elevated.compositeOver(colors.canvasOpaque),
        confirmButton = { primaryButton("Cancel", onDismiss, primary = false) },
    )
}

/**
 * A smart playlist's page: the library's songs that match its rules, scanned through the server;
 * Edit Rules saves the changed playlist on this machine, Save Snapshot makes a server playlist of
 * the matched songs.
 */
@Composable
private fun SmartPlaylistPage(vm: DesktopViewModel, id: String, close: () -> Unit) {
    // When the smart playlist is gone from the store, the page calls close during composition.
    // Signed out, it draws nothing.
    val smart = vm.smartPlaylistStore().state.collectAsState().value.firstOrNull { it.id == id } ?: return close()
    val api = vm.currentApi ?: return
    val playlists by vm.playlists.collectAsState()
    val playback by vm.player.state.collectAsState()
    val scope = rememberCoroutineScope()
    val folders = vm.musicFolderIds()
    // scanQuery joins the server's base URL and the folder ids, so another server or folder set
    // gives another key. Membership asks the server for each playlist's track ids. Save Snapshot
    // creates a server playlist from the matched tracks' ids in their order.
    app.renlevo.desktop.scenes.SmartPlaylistDetailScene(
        playlist = smart,
        source = { offset, limit -> api.loadTracks(offset, limit, folders) },
        membershipProvider = { ids -> app.renlevo.android.api.PlaylistResolver.resolveMembers(ids, { playlistId -> api.fetchPlaylistWithTracks(playlistId).second.map(Track::id) }) },
        scanQuery = "${api.baseUrl}|${folders.joinToString(",")}",
        onPlayFrom = { tracks, index -> vm.playTracks(vm.prepareTracks(tracks), index) },
        onPlay = { vm.playTracks(vm.prepareTracks(it)) },
        onShuffle = { vm.playTracks(vm.prepareTracks(it).shuffled()) },
        onSaveToServer = { playlist, tracks -> scope.launch { playlistEdit(vm) { it.createPlaylist(playlist.name, tracks.map(Track::id)) } } },
        onEdit = { vm.smartPlaylistStore().upsert(it) },
        playlistChoices = playlists.map { it.id to it.name },
        onBack = close,
        currentTrackId = playback.currentTrack?.id,
        trackMenuItems = { track, play -> trackMenu(vm, track, play) },
        coverArt = { coverId, modifier -> ServerCover(vm, coverId, modifier) },
    )
}

/** What a genre's page shows: its albums, their artists and its songs. */
private class GenreData(val albums: List<Album>, val artists: List<Artist>, val tracks: List<Track>)

@Composable
private fun GenrePage(vm: DesktopViewModel, genre: app.renlevo.android.model.Genre, open: (LibraryRoute) -> Unit) {
    var version by remember { mutableStateOf(0) }
    /**
     * The sort comes from the settings, so a sort change there also reloads.
     */
    val sortMode = vm.scopedAlbumSort(vm.settingsStore.state.collectAsState().value)
    var showArtists by remember { mutableStateOf(false) }
    /**
     * The key holds the genre, the version and the sort. Offline, albums come from offlineTracks
     * with no limit; otherwise loadSortedAlbums pages through GenreAlbumPageSource, and getOrThrow
     * turns a failed result into the page's failure.
     */
    val (data, failed) = loaded(vm, Triple(genre.name, version, sortMode)) { api ->
        // The genre's albums, page by page, in the sort picked; in Offline Mode, its downloaded albums.
        val albums = vm.offlineTracks()?.let { app.renlevo.android.model.LibraryIndexer.albumsByGenre(it, genre.name, Int.MAX_VALUE) } ?: kotlinx.coroutines.coroutineScope { app.renlevo.android.model.loadSortedAlbums(sortMode, GenreAlbumPageSource(api, vm.musicFolderIds(), genre.name),
            app.renlevo.android.model.ScopedAlbumSort.Context(genre.name, null))(this) }.getOrThrow()
        // Artists come from the albums that carry an artist id, one per id, in album order.
        val artists = albums.mapNotNull { album -> album.artistId?.let { Artist(it, album.artist.orEmpty()) } }.distinctBy { it.id }
        GenreData(albums, artists, vm.loadTracksByGenre(genre.name))
    }
    val stars by vm.trackStarsState.collectAsState()
    val playback by vm.player.state.collectAsState()
    val scope = rememberCoroutineScope()
    val tracks = corrected(vm, data?.tracks.orEmpty())
    /**
     * showArtists switches between albums and tracks: albums while false, tracks while true, and
     * the artists block is always on. Album and artist pages open with the genre, so the album
     * page keeps to it.
     */
    app.renlevo.desktop.scenes.GenreDetailScene(
        genre = genre,
        tracks = tracks,
        isLoading = data == null && !failed,
        error = "the server did not answer".takeIf { failed },
        currentTrackId = playback.currentTrack?.id,
        trackActions = { track, play -> trackMenu(vm, track, play) },
        onAlbumShuffle = { album -> scope.launch { vm.loadAlbum(album.id)?.let { vm.playTracks(vm.prepareTracks(it.second).shuffled()) } } },
        tracksTitle = "Songs",
        onPlayAll = { vm.playTracks(tracks) },
        onShuffle = { vm.playTracks(tracks.shuffled()) },
        onPlayTracks = { list, index -> vm.playTracks(list, index) },
        onRefresh = { version++ },
        albums = data?.albums.orEmpty(),
        sortMode = sortMode,
        onSortModeChange = forwardSort(vm),
        onAlbumPlay = { vm.playAlbum(it.id) },
        onAlbumOpen = { open(LibraryRoute.AlbumD(it, genre.name)) },
        artists = data?.artists.orEmpty(),
        showAlbums = !showArtists,
        showArtists = true,
        showTracks = showArtists,
        onToggleAll = { showArtists = it },
        onArtistOpen = { open(LibraryRoute.ArtistD(it, genre.name)) },
        favorites = stars,
        onRetry = { version++ },
        trackCacheContent = { id, modifier -> ServerCover(vm, id, modifier) },
    )
}

/**
 * Search in SearchScene: the field (with artist:, album:, genre: and year: fields, see LibraryQuery) searches as
 * one types; the results are the matching artists, albums, genres, playlists and songs. A search acted on (Enter,
 * or a result opened or played) is kept among the recent searches of this session, newest first.
 */
@Composable
private fun Search(vm: DesktopViewModel, open: (LibraryRoute) -> Unit, recents: MutableList<String>) {
    var query by remember { mutableStateOf("") }
    // A search asked for from outside the window (the desktop's search) fills the field.
    val pending by vm.pendingSearchQuery.collectAsState()
    // A search from outside fills the field once and is then cleared.
    LaunchedEffect(pending) { pending?.let { query = it; vm.clearPendingSearchQuery() } }
    val results by vm.searchResults.collectAsState()
    val searching by vm.isSearching.collectAsState()
    val genres by vm.genres.collectAsState()
    val playlists by vm.playlists.collectAsState()
    val scope = rememberCoroutineScope()
    // Each keystroke changes the key and cancels the waiting delay, so only 300 ms without typing
    // sends the text and runs the search.
    LaunchedEffect(query) {
        // Live results: the search starts once typing pauses.
        kotlinx.coroutines.delay(300)
        vm.setSearchText(query)
        vm.search()
    }
    // keep trims the text, moves an entry already there to the front, and keeps at most 10, so an
    // 11th search drops the oldest.
    val keep: (String) -> Unit = { typed ->
        val text = typed.trim()
        if (text.isNotEmpty()) { recents.remove(text); recents.add(0, text); if (recents.size > 10) recents.removeAt(10) }
    }
    // The scope chips: Songs, Albums or Artists page through the server's matches of that kind (SearchPager).
    var searchScope by remember { mutableStateOf(app.renlevo.android.model.LibraryFilter.ALL) }
    // The pager asks search for one kind only. count gives the limit to the scope's kind and 0 to
    // the other two, and the same offset goes to all three.
    val pager = remember(vm.currentApi) { vm.currentApi?.let { api -> app.renlevo.android.model.SearchPager { type, text, offset, limit, _ ->
        fun count(kind: app.renlevo.android.model.LibraryFilter) = if (type == kind) limit else 0
        api.search(text, count(app.renlevo.android.model.LibraryFilter.ARTISTS), count(app.renlevo.android.model.LibraryFilter.ALBUMS), count(app.renlevo.android.model.LibraryFilter.SONGS),
            songOffset = offset, musicFolderIds = vm.musicFolderIds(), artistOffset = offset, albumOffset = offset)
    } } }
    // The revision is 0 while signed out.
    val pagerRevision = pager?.revisions?.collectAsState()?.value ?: 0
    // The same 300 ms wait applies to scope changes, and only entity scopes page.
    LaunchedEffect(pager, searchScope, query) { kotlinx.coroutines.delay(300); if (searchScope.isEntityKind) pager?.search(searchScope, query, emptySet()) }
    val searchError by vm.searchError.collectAsState()
    // Offline (Offline Mode, or the server out of reach) the downloaded songs are searched instead.
    val offline = vm.settingsStore.state.collectAsState().value.offlineOnly ||
        vm.healthMonitor.state.collectAsState().value == app.renlevo.desktop.data.ConnectionState.UNREACHABLE
    val downloaded by vm.downloads().records.collectAsState()
    // A blank query shows no results and no error. The results' tracks are prepared on each
    // composition.
    app.renlevo.desktop.scenes.SearchScene(
        query = query,
        onQueryChange = { query = it },
        results = if (query.isBlank()) null else results?.let { it.copy(tracks = vm.prepareTracks(it.tracks)) },
        isLoading = searching,
        errorText = searchError.takeIf { query.isNotBlank() },
        onRetry = { vm.search() },
        scope = searchScope,
        onScopeChange = { searchScope = it },
        pager = pager,
        // Each page the pager loads (its revision) draws the scene anew: the pager itself is the same object.
        pagerOffset = pagerRevision,
        onPagerLoad = { scope.launch { pager?.loadNextPage() } },
        onPagerReset = { scope.launch { pager?.search(searchScope, query, emptySet()) } },
        recents = recents,
        onRecentClick = { query = it },
        onRecentRemove = { recents.remove(it) },
        onClearRecents = { recents.clear() },
        onClearQuery = { query = "" },
        onArtistClick = { open(LibraryRoute.ArtistD(it)) },
        onAlbumClick = { open(LibraryRoute.AlbumD(it)) },
        onAlbumPlay = { vm.playAlbum(it.id) },
        onAlbumTracks = { index, tracks -> vm.playTracks(tracks, index) },
        onSearchTyped = keep,
        genres = genres,
        onGenreClick = { open(LibraryRoute.GenreD(it)) },
        playlists = playlists,
        onPlaylistClick = { open(LibraryRoute.PlaylistD(it)) },
        onPlaylistPlay = { playlist -> scope.launch { vm.playTracks(vm.prepareTracks(vm.fetchPlaylistTracks(playlist.id))) } },
        menuEntries = { track, play -> trackMenu(vm, track, play) },
        trackContent = { id, modifier -> ServerCover(vm, id, modifier) },
        hasOffline = offline,
        offlineTracks = remember(downloaded) { downloaded.map(app.renlevo.desktop.data.DownloadMapper::toTrack) },
    )
}

/**
 * Favorites: the starred artists, albums and songs of the server, read anew when a star changes;
 * a song's Get Info opens the track info panel over the scene.
 */
@Composable
private fun Favorites(vm: DesktopViewModel, open: (LibraryRoute) -> Unit, addToPlaylist: (List<Track>, String) -> Unit) {
    val trackStars by vm.trackStarsState.collectAsState()
    val albumStars by vm.albumStarsState.collectAsState()
    val artistStars by vm.artistStarsState.collectAsState()
    var retry by remember { mutableStateOf(0) }
    // Only Offline Mode counts here, not the health monitor.
    val offline = vm.settingsStore.state.collectAsState().value.offlineOnly
    // Read again when a star or Offline Mode changes, so a song unstarred here leaves the list; in Offline Mode, the downloaded favorites.
    val (starred, failed) = loaded(vm, listOf(trackStars.ids, albumStars.ids, artistStars.ids, retry, offline,
        if (offline) listOf(trackStars.pending, albumStars.pending, artistStars.pending) else null)) { api -> vm.offlineFavorites() ?: api.search(ids = vm.musicFolderIds()) }
    // The records give the downloaded ids and the Downloaded mark.
    val records by vm.downloads().records.collectAsState()
    val playback by vm.player.state.collectAsState()
    val scope = rememberCoroutineScope()
    var info by remember { mutableStateOf<Track?>(null) }
    androidx.compose.foundation.layout.Box(androidx.compose.ui.Modifier.fillMaxSize()) {
        // The error shows only when nothing was ever loaded, so a failed reload keeps the earlier
        // list. Favorite and Remove from Favorites both toggle the song's star.
        WithAlbumCells(vm, open, addToPlaylist) { cells -> app.renlevo.desktop.scenes.FavoritesScene(
            results = starred?.let { it.copy(tracks = corrected(vm, it.tracks)) },
            loading = starred == null && !failed,
            error = if (failed && starred == null) "The server did not answer." else null,
            onArtistClick = { open(LibraryRoute.ArtistD(it)) },
            onAlbumClick = { open(LibraryRoute.AlbumD(it)) },
            onArtistPlay = ArtistPlayAdapter(vm.artistActions, vm, vm.player),
            onAlbumPlay = { vm.playAlbum(it.id) },
            onPlayTracks = { index, tracks -> vm.playTracks(tracks, index) },
            onShuffleTracks = { vm.playTracks(it.shuffled()) },
            onStartRadio = vm::startInstantMix,
            onRetry = { retry++ },
            coverArt = { id, modifier -> ServerCover(vm, id, modifier) },
            nowPlayingId = playback.currentTrack?.id,
            isPlaying = playback.isPlaying,
            favoriteIds = trackStars,
            onFavorite = { vm.toggleTrackFavorite(it) },
            onRemoveFromFavorites = { vm.toggleTrackFavorite(it) },
            onRate = { track, stars -> vm.rate(track.id, stars) },
            onPlaySelection = { tracks, index -> vm.playTracks(tracks, index) },
            onPlayNext = { vm.queueNext(listOf(it)) },
            onAddToQueue = { vm.queueList(listOf(it)) },
            onAddToPlaylist = { addToPlaylist(listOf(it), it.title) },
            onCopyLink = { track -> vm.scope.launch { CopyShareLinkTask(vm, vm.toasts, track.id).runSuspend() }; Unit },
            onGoToArtist = { track -> artistOf(track)?.let { open(LibraryRoute.ArtistD(it)) } },
            onGoToAlbum = { track -> albumOf(track)?.let { open(LibraryRoute.AlbumD(it)) } },
            onDownload = { vm.scope.launch { vm.saveTrack(it) } },
            onRemoveDownload = { scope.launch { vm.downloads().deleteDownload(it.id) } },
            onShowInfo = { info = it },
            onGenreClick = { open(LibraryRoute.GenreD(app.renlevo.android.model.Genre(it))) },
            downloadedIds = records.map { it.trackId }.toSet(),
            // A downloaded song is whole here: its row shows the Downloaded mark.
            downloadProgress = records.associate { it.trackId to 100 },
            onSaveSmartPlaylist = { vm.smartPlaylistStore().upsert(it) },
        ) { cells(it, emptyList()) {} } }
        // The panel is drawn over the scene in the same Box.
        info?.let { track -> app.renlevo.desktop.scenes.TrackInfoPanel(track, onDismiss = { info = null }, isDownloaded = records.any { it.trackId == track.id }) }
    }
}

/** Internet radio: the server's stations in RadiosScene; a click plays one; Add, Edit and Delete change them on the server. */
@Composable
private fun Radios(vm: DesktopViewModel) {
    val scope = rememberCoroutineScope()
    val stations by vm.radioStations.collectAsState()
    var version by remember { mutableStateOf(0) }
    // The grid choice lasts while this tab stays composed.
    var grid by remember { mutableStateOf(false) }
    // Loaded stations are also written to vm.radioStations, which is what the scene lists, so the
    // earlier list stays visible while a reload runs.
    val (loadedStations, failed) = loaded(vm, version) { api -> FetchRadioStations(api, vm)().also { vm.radioStations.value = it } }
    // change runs one server edit, reports a failure as the view model's error, and bumps version,
    // so the list loads again either way.
    val change: (suspend (app.renlevo.android.api.SubsonicApi) -> Unit) -> Unit = { edit ->
        scope.launch {
            val api = vm.currentApi ?: return@launch
            runCatching { edit(api) }.onFailure { vm.setErrorMessage(it.message) }
            version++
        }
    }
    app.renlevo.desktop.scenes.RadiosScene(
        stations = stations,
        isLoading = loadedStations == null && !failed,
        errorMessage = if (failed && stations.isEmpty()) "The server did not answer." else null,
        onStationSelected = vm::playRadioStation,
        onRetry = { version++ },
        onSubmitStation = { name, url, home -> change { it.createInternetRadioStation(name, url, home) } },
        onSaveStation = { station, name, url, home -> change { it.updateInternetRadioStation(station.id, name, url, home) } },
        onDeleteStation = { station -> change { it.deleteInternetRadioStation(station.id) } },
        isGridView = grid,
        onViewSwitch = { grid = it },
        stationOffline = vm.settingsStore.state.collectAsState().value.offlineOnly ||
            vm.healthMonitor.state.collectAsState().value == app.renlevo.desktop.data.ConnectionState.UNREACHABLE,
    )
}

/**
 * Saved queues of the signed-in server (kept in a file of this machine): Save Current Queue keeps
 * the playing queue under a name; a saved queue resumes where it was, and can be renamed or deleted.
 */
@Composable
private fun SavedQueues(vm: DesktopViewModel) {
    val server by vm.serverConfig.collectAsState()
    // One repository per server config, keyed by the active server id, so each server keeps its
    // own queues under stateDir/saved-queues. Null without a server id.
    val repository = remember(server) {
        vm.activeServerId()?.let { key ->
            app.renlevo.android.model.SavedPlayQueueRepository(
                app.renlevo.android.model.FileQueueStore(app.renlevo.desktop.data.AppDirectories.stateDir().resolve("saved-queues").toFile(), key),
            )
        }
    }
    val scope = rememberCoroutineScope()
    val playback by vm.player.state.collectAsState()
    var naming by remember { mutableStateOf(false) }
    val colors = DesktopThemeColors.colors
    androidx.compose.foundation.layout.Column(androidx.compose.ui.Modifier.fillMaxSize().background(colors.canvas)) {
        androidx.compose.foundation.layout.Row(androidx.compose.ui.Modifier.padding(start = Dimens.large, top = Dimens.medium)) {
            // Enabled only with a repository and a non-empty queue.
            primaryButton("Save Current Queue", { naming = true }, enabled = repository != null && playback.queue.isNotEmpty())
        }
        androidx.compose.foundation.layout.Box(androidx.compose.ui.Modifier.fillMaxWidth().weight(1f)) {
            // A saved queue is matched against the songs loaded so far, by id.
            app.renlevo.desktop.scenes.SavedQueuesScene(repository, onSelect = { saved ->
                val repo = repository ?: return@SavedQueuesScene
                scope.launch { SavedQueueLoader(saved, false, vm, repo, vm.songs.value.associateBy { it.id })(this) }
            })
        }
    }
    if (naming && repository != null) {
        // The queue, index, position, shuffle and repeat are captured at confirm time.
        // PlayQueueCreator also gets the default-name function and "Queue".
        app.renlevo.desktop.scenes.TextInputDialog("Save Queue", "Save", vm.savedQueueDefaultName(), onConfirm = { name ->
            naming = false
            app.renlevo.android.model.PlayQueueCreator.create(
                name, { vm.savedQueueDefaultName() }, "Queue",
                app.renlevo.android.model.SavedPlayQueuePlayerState.create(playback.queue, playback.index, playback.positionMs),
                playback.shuffleMode, playback.repeatMode, repository,
            )
        }, onDismiss = { naming = false })
    }
}

/** Sends to the picked Rockbox player while one is picked, else null (no Send to RockBox is offered). */
@Composable
private fun rockboxSend(vm: DesktopViewModel): ((BrowseTarget) -> Unit)? =
    vm.rockboxMonitor.selectedState.collectAsState().value?.let { vm::sendToRockbox }
