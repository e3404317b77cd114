package app.renlevo.desktop

import app.renlevo.android.api.ConcurrentMapper
import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumDecades
import app.renlevo.android.model.AlbumSortType
import app.renlevo.android.model.LibraryRepository
import app.renlevo.android.model.OrderPolicy
import app.renlevo.android.model.Track
import app.renlevo.desktop.data.RecordedPlay
import kotlinx.coroutines.CoroutineScope

class AppController {
    class SearchResultsLoader(private val r: LibraryRepository, private val t: List<Track>) { suspend fun loadSearchResults(s: CoroutineScope) = r.search(t) }
    class TracksLoader(private val s: AppController) { suspend fun loadTracks(scope: CoroutineScope) = s.loadTracks() }
    /**
     * A null api gives null rather than an empty playlist list.
     */
    class PlaylistsLoader2(private val s: SubsonicApi?) { suspend fun loadPlaylists() = s?.fetchPlaylists() }
    class ItemsLoader(private val s: AlbumDecades.AlbumPageSource) { suspend fun loadItems() = AlbumDecades.loadDecadeStats(s) }
    // Most recently played first
    class PlayedAtComparator : Comparator<RecordedPlay> { override fun compare(a: RecordedPlay, b: RecordedPlay) = compareValues(b.playedAtMs, a.playedAtMs) }
    class AlbumsPager(private val pageSize: Int, private val api: SubsonicApi, private val controller: AppController) {
        class AlbumFetcher(private val s: SubsonicApi, private val c: AppController) {
            suspend fun fetchAlbums(offset: Int, pageSize: Int): List<Album> {
                // Any failure becomes an empty page, so callers cannot tell an error from the end
                // of the list.
                return runCatching {
                    s.getAlbumList(
                        type = AlbumSortType.NEWEST,
                        size = 20,
                        offset = offset,
                        musicFolderIds = c.musicFolderIds(),
                    )
                }.getOrDefault(emptyList())
            }
        }
        class AlbumTracksMapper(private val s: SubsonicApi) {
            /**
             * Only the second element of the album-with-songs pair, the tracks, is kept.
             */
            class AlbumTracksFetcher(private val s: SubsonicApi) { suspend fun fetchAlbumTracks(a: Album): List<Track> { return runCatching { s.getAlbumWithSongs(a.id).second }.getOrDefault(emptyList()) } }
            suspend fun fetchTracksForAlbums(albums: List<Album>): List<List<Track>> {
                // At most 4 album track requests run at once. A failed album yields an empty list,
                // so one error does not abort the batch.
                return ConcurrentMapper.instance.mapConcurrently(albums, maxParallel = 4) { album ->
                    AlbumTracksMapper.AlbumTracksFetcher(s).fetchAlbumTracks(album)
                }
            }
        }
        suspend fun loadAlbumsPage(s: CoroutineScope): List<Track> {
            return OrderPolicy.collectTracks(pageSize, AlbumsPager.AlbumFetcher(api, controller)::fetchAlbums, AlbumTracksMapper(api)::fetchTracksForAlbums)
        }
    }
    /**
     * The empty query with album and song counts of 0 asks for artists only. The offset pages
     * through artists alone.
     */
    class ArtistSearcher(private val s: SubsonicApi, private val c: AppController) { suspend fun searchArtists(count: Int, offset: Int) = s.search("", count, 0, 0, musicFolderIds = c.musicFolderIds(), artistOffset = offset).artists }
    class CanLoadMoreSongsRef(private val a: AppController) { operator fun invoke() = a.canLoadMoreSongs() }
}
