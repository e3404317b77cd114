/*
 * Compose glue for album tags: the pinned-tag switches in settings, a pinned tag's values page,
 * and the albums that carry one tag value. The first two read the shared vm.albumTags through
 * albumTagSnapshot. The albums page fetches on its own through AlbumFetcher and keeps its list,
 * error and retry state locally. Choosing a value or an album only calls open with a LibraryRoute.
 */
package app.renlevo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumFetcher
import app.renlevo.android.model.AlbumTagSnapshot
import app.renlevo.android.model.ArtistIndexBuilder
import app.renlevo.android.model.SortMode
import app.renlevo.desktop.scenes.AlbumTagAlbumsScene
import app.renlevo.desktop.scenes.AlbumTagValuesScene
import app.renlevo.desktop.scenes.PinnedTagsSettingsRows
import kotlinx.coroutines.launch

/** The signed-in server's album tags, read once per server and library selection; null while they load. */
@Composable
private fun albumTagSnapshot(vm: DesktopViewModel): Pair<AlbumTagSnapshot?, Boolean> {
    val snapshot by vm.albumTags.value.collectAsState()
    val loading by vm.albumTags.loading.collectAsState()
    val api = vm.currentApi
    // Keyed on the current API, so switching server cancels a running fetch and starts one for the
    // new client. A failed fetch is swallowed and leaves both flows as they are.
    LaunchedEffect(api) {
        val catalog = vm.catalogApi() ?: return@LaunchedEffect
        runCatching { vm.albumTags.fetchItem(api?.cacheKey.orEmpty(), catalog, vm.musicFolderIds().toSet()) }
    }
    return snapshot to loading
}

/** Settings, Sidebar, Pinned Tags: a switch for each tag the server's albums carry; a pinned tag gets a sidebar row. */
@Composable
internal fun PinnedTagsSettings(vm: DesktopViewModel) {
    val settings by vm.settingsStore.state.collectAsState()
    val scope = rememberCoroutineScope()
    val (snapshot, _) = albumTagSnapshot(vm)
    // Toggles the tag. With pinnedTags {A, B}, name B gives {A} and name C gives {A, B, C}.
    PinnedTagsSettingsRows(snapshot, settings.pinnedTags) { name ->
        scope.launch { vm.settingsStore.update { it.copy(pinnedTags = if (name in it.pinnedTags) it.pinnedTags - name else it.pinnedTags + name) } }
    }
}

/** A pinned tag's values (the sidebar row's page); a value opens its albums. */
@Composable
internal fun AlbumTagValuesContent(vm: DesktopViewModel, name: String, open: (LibraryRoute) -> Unit) {
    val (snapshot, loading) = albumTagSnapshot(vm)
    // The sort order lives only in this composition and starts again at MOST_ALBUMS each time the
    // page is entered.
    var sort by remember { mutableStateOf(SortMode.MOST_ALBUMS) }
    AlbumTagValuesScene(name, snapshot, loading, { open(LibraryRoute.AlbumTagD(name, it)) }, sortMode = sort, onSortModeChange = { sort = it })
}

/** The albums whose tag [route] names carries its value. */
@Composable
internal fun AlbumTagAlbumsContent(vm: DesktopViewModel, route: LibraryRoute.AlbumTagD, open: (LibraryRoute) -> Unit, addToPlaylist: (List<app.renlevo.android.model.Track>, String) -> Unit) {
    var retry by remember { mutableStateOf(0) }
    // Keyed on route and retry, so a new route or onRetry resets the list to null and failed to
    // false, which the scene shows as loading. A change of API alone keeps the old list until the
    // new fetch succeeds.
    var albums by remember(route, retry) { mutableStateOf<List<Album>?>(null) }
    var failed by remember(route, retry) { mutableStateOf(false) }
    LaunchedEffect(route, retry, vm.currentApi) {
        runCatching { AlbumFetcher.fetchAlbums(route.name, route.value, vm.catalogApi(), vm.musicFolderIds().toSet()) }
            .onSuccess { albums = it }.onFailure { failed = true }
    }
    // With tag value Rock, the title reads as the tag's display name, a colon, then Rock.
    WithAlbumCells(vm, open, addToPlaylist) { cells -> AlbumTagAlbumsScene(
        title = "${ArtistIndexBuilder.displayName(route.name)}: ${route.value}",
        albums = albums.orEmpty(),
        isLoading = albums == null && !failed,
        hasError = failed,
        onRetry = { retry++ },
        onAlbumClick = { open(LibraryRoute.AlbumD(it)) },
        onAlbumPlay = { vm.playAlbum(it.id) },
        onAlbumContextMenu = { open(LibraryRoute.AlbumD(it)) },
        coverArt = { id, modifier -> ServerCover(vm, id, modifier) },
    ) { cells(it, emptyList()) {} } }
}
