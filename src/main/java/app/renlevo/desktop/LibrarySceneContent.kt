package app.renlevo.desktop

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import androidx.compose.runtime.snapshots.SnapshotStateList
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
import app.renlevo.desktop.scenes.AlbumsScene
import app.renlevo.desktop.scenes.ArtistPage
import app.renlevo.desktop.scenes.ArtistsScene
import app.renlevo.desktop.scenes.DirectoriesScene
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
    val open: (LibraryRoute) -> Unit = { backStack.add(it) }
    val scope = rememberCoroutineScope()
    when (val route = backStack.lastOrNull()) {
        is LibraryRoute.YearRangeD -> YearAlbums(vm, AlbumDecades.YearRange(route.from, route.to), open)
        is LibraryRoute.RecordLabelD -> LabelAlbums(vm, route.label, open)
        is LibraryRoute.AlbumD -> AlbumPageContent(vm, route.album, open)
        is LibraryRoute.ArtistD -> ArtistPageContent(vm, route.artist, open)
        is LibraryRoute.ArtistAllSongsD -> ArtistSongs(vm, route.artist, appearsOn = false, open)
        is LibraryRoute.ArtistAppearsOnSongsD -> ArtistSongs(vm, route.artist, appearsOn = true, open)
        null -> when (destination) {
            NavDestination.ARTISTS -> {
                val artists by vm.artists.collectAsState()
                ArtistsScene(artists, isLoading = artists.isEmpty(), onArtistClick = { open(LibraryRoute.ArtistD(it)) },
                    onArtistPlay = { artist -> scope.launch { vm.playTracks(vm.prepareTracks(vm.loadArtistAlbums(artist.id).tracks)) } })
            }
            NavDestination.ALBUMS -> Albums(vm, open)
            NavDestination.SONGS -> {
                val songs by vm.songs.collectAsState()
                val state = remember { SongsTableState() }
                SongsScene(songs, state, vm, open)
            }
            NavDestination.YEARS -> Years(vm, open)
            NavDestination.RECORD_LABELS -> RecordLabels(vm, open)
            NavDestination.DIRECTORIES -> Directories(vm)
            else -> return false
        }
        else -> return false
    }
    return true
}

/** Runs [load] against the signed-in server once per [key]; null until it answers, and on failure. */
@Composable
private fun <T> loaded(vm: DesktopViewModel, key: Any?, load: suspend (app.renlevo.android.api.SubsonicApi) -> T): Pair<T?, Boolean> {
    var value by remember(key) { mutableStateOf<T?>(null) }
    var failed by remember(key) { mutableStateOf(false) }
    val api = vm.currentApi
    LaunchedEffect(api, key) {
        if (api == null) return@LaunchedEffect
        runCatching { load(api) }.onSuccess { value = it }.onFailure { failed = true }
    }
    return value to failed
}

@Composable
private fun Years(vm: DesktopViewModel, open: (LibraryRoute) -> Unit) {
    val (decades, failed) = loaded(vm, Unit) { api ->
        AlbumDecades.loadDecadeStats(object : AlbumDecades.AlbumPageSource {
            override suspend fun fetchAlbums(offset: Int, limit: Int): List<Album> =
                vm.fetchAlbumsSorted(api, AlbumSortType.ALPHABETICAL_BY_NAME, offset, limit)
        })
    }
    YearsScene(decades, failed) { range -> open(LibraryRoute.YearRangeD(range.from, range.to)) }
}

@Composable
private fun YearAlbums(vm: DesktopViewModel, range: AlbumDecades.YearRange, open: (LibraryRoute) -> Unit) {
    val (albums, failed) = loaded(vm, range) { api ->
        val page = api.getAlbumList(AlbumSortType.BY_RELEASE_DATE, size = 500, folderIds = vm.musicFolderIds(), fromYear = range.from, toYear = range.to)
        AlbumDecades.albumsInRange(page, range)
    }
    YearAlbumsScene(
        range = range,
        albums = albums.orEmpty(),
        isLoading = albums == null && !failed,
        emptyText = if (failed) "Couldn't load these albums." else null,
        onBack = {},
        onAlbumSelected = { open(LibraryRoute.AlbumD(it)) },
        onAlbumEdit = { open(LibraryRoute.CorrectionsD) },
        onAlbumDelete = {},
        artwork = { _, _ -> },
    )
}

/** Every album of the library, for the record-label index. */
private suspend fun allAlbums(vm: DesktopViewModel, api: app.renlevo.android.api.SubsonicApi): suspend (Int, Int) -> List<Album> =
    { offset, size -> vm.fetchAlbumsSorted(api, AlbumSortType.ALPHABETICAL_BY_NAME, offset, size) }

@Composable
private fun RecordLabels(vm: DesktopViewModel, open: (LibraryRoute) -> Unit) {
    val (labels, failed) = loaded<List<RecordLabelEntry>>(vm, Unit) { api -> RecordLabelIndex.loadLabelEntries(fetchPage = allAlbums(vm, api)) }
    RecordLabelsScene(
        labels = labels,
        hasError = failed,
        isDownloads = false,
        onLabelClick = { open(LibraryRoute.RecordLabelD(it)) },
        onRetry = { vm.reloadLibrary() },
    )
}

@Composable
private fun LabelAlbums(vm: DesktopViewModel, label: String, open: (LibraryRoute) -> Unit) {
    val (albums, failed) = loaded(vm, label) { api ->
        val key = RecordLabelIndex.normalizeLabel(label)
        app.renlevo.android.model.LibraryWalker.walkLibrary(500, allAlbums(vm, api)).albums
            .filter { album -> album.recordLabels.any { RecordLabelIndex.normalizeLabel(it) == key } }
    }
    RecordLabelAlbumsScene(
        title = label,
        albums = albums.orEmpty(),
        loading = albums == null && !failed,
        onAlbumPlay = { vm.playAlbum(it.id) },
        onAlbumLike = { vm.toggleAlbumFavorite(it) },
        onAlbumMenu = { open(LibraryRoute.AlbumD(it)) },
        albumCover = { _, _ -> },
    )
}

/** One level of the folder browser. */
private data class FolderLevel(val crumb: DirectoryCrumb, val kind: DirectoryKind)

@Composable
private fun Directories(vm: DesktopViewModel) {
    val root = remember { FolderLevel(DirectoryCrumb("", "Folders"), DirectoryKind.ROOT) }
    var path by remember { mutableStateOf(listOf(root)) }
    var retry by remember { mutableStateOf(0) }
    val level = path.last()
    val (content, failed) = loaded(vm, level to retry) { api ->
        when (level.kind) {
            DirectoryKind.ROOT -> api.fetchMusicFolders().map { DirectoryFolder(it.id, it.name) } to emptyList<Track>()
            DirectoryKind.MUSIC_FOLDER -> api.fetchArtists(level.crumb.id).map { DirectoryFolder(it.id, it.name, it.coverArtId) } to emptyList()
            DirectoryKind.DIRECTORY -> api.loadDirectory(level.crumb.id)
        }
    }
    val tracks = content?.second.orEmpty()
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
    )
}

/** An album of a track, for opening its page from a song menu. */
private fun albumOf(track: Track): Album? = track.albumId?.let { Album(it, track.album.orEmpty(), artist = track.artist, artistId = track.artistId) }

/** The artist of a track (or the chosen credited artist's id), for opening its page. */
private fun artistOf(track: Track): Artist? = track.artistId?.let { Artist(it, track.artist.orEmpty()) }

@Composable
private fun SongsScene(songs: List<Track>, state: SongsTableState, vm: DesktopViewModel, open: (LibraryRoute) -> Unit) {
    if (songs.isEmpty()) {
        LaunchedEffect(Unit) { if (vm.canLoadMoreSongs()) vm.loadAllSongs() }
    }
    SongsTable(
        songs = songs,
        state = state,
        modifier = androidx.compose.ui.Modifier.fillMaxSize(),
        onPlay = { list, index -> vm.playTracks(list, index) },
        onDeleteRequest = {},
        onPlayNext = { vm.queueNext(it) },
        onAddToQueue = { vm.queueList(it) },
        onShowAlbum = { track -> albumOf(track)?.let { open(LibraryRoute.AlbumD(it)) } },
        onShowArtist = { track -> artistOf(track)?.let { open(LibraryRoute.ArtistD(it)) } },
    )
}

@Composable
private fun Albums(vm: DesktopViewModel, open: (LibraryRoute) -> Unit) {
    var sort by remember { mutableStateOf(AlbumSortType.ALPHABETICAL_BY_NAME) }
    val scope = rememberCoroutineScope()
    val bySort by vm.albumsBySort.collectAsState()
    val albums = bySort[sort]
    LaunchedEffect(sort, vm.currentApi) { if (albums == null) vm.loadMoreAlbums(sort) }
    AlbumsScene.Content(
        albums = albums.orEmpty(),
        sort = sort,
        onSortChange = { sort = it },
        isLoading = albums == null,
        // A page shorter than the page size was the last one.
        canLoadMore = albums != null && albums.isNotEmpty() && albums.size % 60 == 0,
        onLoadMore = { vm.loadMoreAlbums(sort) },
        onAlbumClick = { open(LibraryRoute.AlbumD(it)) },
        onAlbumPlay = { vm.playAlbum(it.id) },
        onAlbumEnqueue = { album -> scope.launch { vm.loadAlbum(album.id)?.let { vm.queueList(vm.prepareTracks(it.second)) } } },
    )
}

@Composable
private fun AlbumPageContent(vm: DesktopViewModel, album: Album, open: (LibraryRoute) -> Unit) {
    val (loaded, failed) = loaded(vm, album.id) { vm.loadAlbum(album.id) ?: error("no album") }
    val stars by vm.albumStarsState.collectAsState()
    val shown = loaded?.first ?: album
    AlbumPage(
        album = shown,
        tracks = loaded?.second?.let { vm.prepareTracks(it) },
        error = if (failed) "Couldn't load this album." else null,
        onPlay = { list, index -> vm.playTracks(list, index) },
        onShuffle = { vm.playTracks(it.shuffled()) },
        onAddToQueue = { vm.queueList(it) },
        onPlayNext = { vm.queueNext(it) },
        isFavorite = stars.isFavorite(shown.id, shown.isStarred),
        onToggleFavorite = { vm.toggleAlbumFavorite(shown) },
        onArtistClick = shown.artistId?.let { id -> { open(LibraryRoute.ArtistD(Artist(id, shown.artist.orEmpty()))) } },
    )
}

/** What an artist's page shows besides the artist itself. */
private class ArtistPageData(val albums: List<Album>, val tracks: List<Track>, val appearsOn: List<Album>, val popular: List<Track>, val similar: List<Artist>)

private suspend fun loadArtistPage(vm: DesktopViewModel, api: app.renlevo.android.api.SubsonicApi, artist: Artist): ArtistPageData {
    val own = vm.loadArtistAlbums(artist.id)
    // Albums of other artists that credit this one.
    val appearsOn = runCatching { api.search(artist.name, artistCount = 0, albumCount = 100, songCount = 0).albums }.getOrDefault(emptyList())
        .filter { album -> album.artistId != artist.id && album.credits.any { it.id == artist.id || it.name.equals(artist.name, ignoreCase = true) } }
    val popular = runCatching { api.loadTopSongs(artist.name, 10, artist.id) }.getOrDefault(emptyList())
    val similar = runCatching { api.getArtistInfo2(artist.id).similarArtists }.getOrDefault(emptyList())
    return ArtistPageData(own.albums, own.tracks, appearsOn, popular, similar)
}

@Composable
private fun ArtistPageContent(vm: DesktopViewModel, artist: Artist, open: (LibraryRoute) -> Unit) {
    val (data, _) = loaded(vm, artist.id) { api -> loadArtistPage(vm, api, artist) }
    val stars by vm.artistStarsState.collectAsState()
    val tracks = data?.tracks?.let { vm.prepareTracks(it) }.orEmpty()
    ArtistPage(
        artist = artist,
        albums = data?.albums,
        appearsOn = data?.appearsOn.orEmpty(),
        popular = data?.popular.orEmpty(),
        similar = data?.similar.orEmpty(),
        onPlayAll = { vm.playTracks(tracks) },
        onShuffle = { vm.playTracks(tracks.shuffled()) },
        onAllSongs = { open(LibraryRoute.ArtistAllSongsD(artist)) },
        onAppearsOnSongs = { open(LibraryRoute.ArtistAppearsOnSongsD(artist)) },
        onPlayPopular = { list, index -> vm.playTracks(list, index) },
        onAlbumClick = { open(LibraryRoute.AlbumD(it)) },
        onAlbumPlay = { vm.playAlbum(it.id) },
        onArtistClick = { open(LibraryRoute.ArtistD(it)) },
        isFavorite = stars.isFavorite(artist.id, artist.isStarred),
        onToggleFavorite = { vm.toggleArtistFavorite(artist) },
    )
}

/** All songs of an artist, or the songs it appears on in other artists' albums, in the songs table. */
@Composable
private fun ArtistSongs(vm: DesktopViewModel, artist: Artist, appearsOn: Boolean, open: (LibraryRoute) -> Unit) {
    val (songs, _) = loaded(vm, artist.id to appearsOn) { api ->
        val data = loadArtistPage(vm, api, artist)
        if (!appearsOn) data.tracks
        else data.appearsOn.flatMap { album -> vm.loadAlbum(album.id)?.second.orEmpty() }
            .filter { track -> track.artistId == artist.id || track.credits.any { it.id == artist.id } }
    }
    val state = remember(artist.id, appearsOn) { SongsTableState() }
    SongsScene(vm.prepareTracks(songs.orEmpty()), state, vm, open)
}
