/*
 * Looks up one artist and hands it to a callback, trying the controller's local library first and
 * falling back to the server. It can instead list artists from given tracks and facts. Each
 * constructor sets only what its own path reads.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Artist
import app.renlevo.android.model.ArtistFacts
import app.renlevo.android.model.LibraryIndexer
import app.renlevo.android.model.LibraryRepository
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

/** An artist by name, from the library's songs, else the server ([run]); or the library's artists ([loadArtists]). */
class ArtistLoader private constructor(
    private val controller: AppController?,
    private val artistName: String,
    private val onLoaded: (Artist) -> Unit,
    private val indexer: LibraryIndexer,
    private val tracks: List<Track>,
    private val artistFacts: Map<String, ArtistFacts>,
) {
    constructor(controller: AppController, artistName: String, onLoaded: (Artist) -> Unit) :
        this(controller, artistName, onLoaded, LibraryIndexer, emptyList(), emptyMap())

    constructor(indexer: LibraryIndexer, tracks: List<Track>, artistFacts: Map<String, ArtistFacts>) :
        this(null, "", {}, indexer, tracks, artistFacts)

    suspend fun run() {
                    // A library-only loader has no controller, so run does nothing.
                    val controller = controller ?: return
                    if (controller.hasLibrary()) {
                        // Searches the library's tracks with its loaded index; a null result or a
                        // missing artist goes on to the server.
                        val artist = LibraryRepository.findArtistWithAlbums(
                            controller.libraryTracks(),
                            artistName,
                            controller.loadLibraryIndex(),
                        )?.artist
                        if (artist != null) {
                            onLoaded(artist)
                            return
                        }
                    }
                    // Falls back to the server when the local library has no match.
                    val service = controller.subsonicApi() ?: return
                    // Server errors are swallowed, and onLoaded fires only for a non-null artist,
                    // so a miss in both places leaves it uncalled.
                    runCatching { service.getArtistWithAlbums(artistName) }.getOrNull()?.first
                        ?.let(onLoaded)
                }

    /**
     * The scope is not read.
     */
    suspend fun loadArtists(scope: CoroutineScope): List<Artist> = indexer.artists(tracks, artistFacts)
}
