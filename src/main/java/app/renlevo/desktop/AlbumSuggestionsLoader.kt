package app.renlevo.desktop

import app.renlevo.android.model.Album
import app.renlevo.android.model.SeedResolver
import kotlinx.coroutines.CoroutineScope

// Resolves the album's seed, then loads its similar artists and the resulting
// details and tracks for the album detail view.
class AlbumSuggestionsLoader(
    private val album: Album,
    private val owner: AppController,
) {
    suspend fun execute(scope: CoroutineScope) {
        // Resolve album details (artistId, external metadata) when the caller passed a bare stub.
        val resolved = album.takeIf { it.artistId != null || !it.artist.isNullOrBlank() || it.credits.isNotEmpty() }
            ?: runCatching { owner.serverApi()?.getAlbumWithSongs(album.id)?.first }.getOrNull()
            ?: album

        // Without a seed nothing is written.
        val seed = SeedResolver.seedFromAlbum(resolved) ?: return

        // A failed artist lookup counts as having no similar artists.
        val similar = runCatching {
            owner.fetchArtistInfo(seed.id)
                ?.similarArtists.orEmpty()
        }.getOrNull() ?: emptyList()

        // Any failure publishes empty tracks and null details.
        val (tracks, details) = runCatching { owner.loadAlbumSuggestions(seed.id, seed.name, similar) }
            .getOrDefault(emptyList<Nothing>() to null)

        // Results are written only if the detail view still shows this album.
        if (owner.detailAlbumId() == album.id) {
            owner.albumDetailsState().value = details
            owner.albumSuggestionsState().value = tracks
        }
    }
}
