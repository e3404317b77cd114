/*
 * Fetches Subsonic-style endpoints through fetchRawResponse, decodes each JSON body into an
 * envelope on Dispatchers.Default, and maps the DTOs to app models with DtoMapper. Every public
 * suspend method follows the same path: raw request, envelope decode, then filtering, mapping and
 * de-duplication by id. A merged album id is resolved recursively into its member albums, which
 * AlbumMerger combines. The companion helper runs a connection probe on Dispatchers.IO.
 */
package app.renlevo.android.api

import app.renlevo.android.api.mapping.DtoMapper
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumMerger
import app.renlevo.android.model.Artist
import app.renlevo.android.model.DirectoryEntry
import app.renlevo.android.model.MergedNames
import app.renlevo.android.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

class SubsonicApi(
    private val httpClient: OkHttpClient,
) {

    /**
     * ignoreUnknownKeys lets responses carry fields the envelope classes do not declare without
     * failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val mutex = Mutex()

    suspend fun loadDirectory(id: String): Pair<List<DirectoryEntry>, List<Track>> {
        val body = fetchRawResponse("getMusicDirectory", mapOf("id" to id))
        // Parsing runs on Default, so the CPU-bound decode stays off the caller's dispatcher.
        val child = withContext(Dispatchers.Default) {
            json.decodeFromString<DirectoryEnvelope>(body)
        }.response.directory.child
        // Each child goes into exactly one list, split on isDir: directories stay as lightweight
        // entries and everything else becomes a Track.
        val dirs = child.filter { it.isDir }
            .map { DirectoryEntry(it.id, it.title, it.coverArt) }
        val tracks = child.filter { !it.isDir }
            .map { DtoMapper.toTrack(it) }
        return dirs to tracks
    }

    suspend fun getArtists(
        musicFolderId: String? = null,
        selectedFolderIds: List<String> = emptyList(),
    ): List<Artist> {
        val body = fetchRawResponse(
            "getArtists",
            ids = musicFolderParams(selectedFolderIds, musicFolderId),
        )
        val artistsRoot = withContext(Dispatchers.Default) {
            json.decodeFromString<ArtistsEnvelope>(body)
        }.response.artists
        // Artists arrive grouped under index buckets. Flattening them and then applying distinctBy
        // keeps the first occurrence of each id, so an artist listed under two indexes appears
        // once.
        return artistsRoot.index.flatMap { idx -> idx.artist.map { DtoMapper.toArtist(it) } }
            .distinctBy { it.id }
    }

    suspend fun getArtistWithAlbums(
        id: String,
        selectedFolderIds: List<String> = emptyList(),
    ): Pair<Artist, List<Album>> {
        val body = fetchRawResponse(
            "getArtist",
            mapOf("id" to id),
            musicFolderParams(selectedFolderIds),
        )
        val artistFull = withContext(Dispatchers.Default) {
            json.decodeFromString<ArtistEnvelope>(body)
        }.response.artist
        val artist = DtoMapper.toArtist(artistFull)
        val albums = artistFull.album.map { DtoMapper.toAlbum(it) }.distinctBy { it.id }
        return artist to albums
    }

    // A merged-album id is split into its member ids; each member album is
    // fetched in turn and the results are merged back under the merged id.
    suspend fun getAlbumWithSongs(id: String): Pair<Album, List<Track>> {
        val memberIds = MergedNames.split(id)
        if (memberIds != null) {
            // Members are fetched one after another in memberIds order, and that order is passed
            // to the merger.
            val members = memberIds.map { getAlbumWithSongs(it) }
            // A null merge result becomes an IllegalStateException through error.
            return AlbumMerger.mergeOrderedAlbums(id, members, memberIds)
                ?: error("merged album $id has no members")
        }
        val body = fetchRawResponse("getAlbum", mapOf("id" to id))
        val albumFull = withContext(Dispatchers.Default) {
            json.decodeFromString<AlbumEnvelope>(body)
        }.response.album
        return DtoMapper.toAlbum(albumFull) to albumFull.song.map { DtoMapper.toTrack(it) }
    }

    companion object {
        suspend fun testConnection(config: String, httpClient: OkHttpClient): Boolean =
            withContext(Dispatchers.IO) {
                // execute is a plain, non-suspending call, so wrapping it in the IO dispatcher
                // keeps it off the caller's thread.
                ApiKeySupportProbe(config, httpClient).execute()
            }
    }
}
