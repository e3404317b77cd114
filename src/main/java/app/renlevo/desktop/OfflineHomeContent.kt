package app.renlevo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import app.renlevo.android.model.Album
import app.renlevo.desktop.data.DownloadMapper
import app.renlevo.desktop.scenes.OfflineHome
import app.renlevo.desktop.scenes.OfflineHomeGrouper
import app.renlevo.desktop.scenes.rememberOfflineSavedShelves

/**
 * Home in Offline Mode, or while the server is out of reach: the downloaded albums, and, with the
 * library mirror on (Settings, Library & Data, Library Sync), the shelves it files them under.
 */
@Composable
internal fun OfflineHomeContent(vm: DesktopViewModel, open: (LibraryRoute) -> Unit) {
    val records by vm.downloads.records.collectAsState()
    val sync by vm.librarySync.state.collectAsState()
    LaunchedEffect(Unit) { vm.refreshDownloads() }
    val albums = remember(records) { OfflineHomeGrouper.groupByAlbum(records) }
    val playlists by vm.playlists.collectAsState()
    val downloadedPlaylists = remember(records, playlists) {
        OfflineHomeGrouper.groupByPlaylist(records, vm.offlinePlaylists.getAllPlaylists(), playlists.associate { it.id to it.name })
    }
    val shelves = rememberOfflineSavedShelves(vm, sync.isEnabled, albums, emptySet())
    OfflineHome(
        recentlyPlayedOrDownloadedAlbums = albums,
        downloadedPlaylists = downloadedPlaylists,
        coverUrl = null,
        // The covers on disk: those the mirror or the browsing stored; none is fetched.
        albumImage = { id -> produceState(ArtworkCache.getCachedBitmap(id, 300), id) { value = value ?: CachedCoverLoader(id, 400)(this)?.second }.value },
        onOpenItem = { group -> group.albumId?.let { open(LibraryRoute.AlbumD(Album(it, group.title, artist = group.subtitle, coverArtId = group.coverArtId))) } },
        onPlayItem = { group -> vm.playTracks(records.filter { it.trackId in group.trackIds }.map(DownloadMapper::toTrack)) },
        onOpenDownloads = { vm.navigate(NavDestination.DOWNLOADS) },
        shelves = shelves,
    )
}
