package app.renlevo.desktop

import app.renlevo.android.model.Artist
import app.renlevo.android.model.LibraryRepository

private class ArtistLoader(
    private val controller: AppController,
    private val artistName: String,
    private val onLoaded: (Artist) -> Unit,
) {
    suspend fun run() {
                    // The local library is tried first, so a match avoids any server request.
                    if (controller.hasLibrary()) {
                        val artist = LibraryRepository.findArtistWithAlbums(
                            controller.libraryTracks(),
                            artistName,
                            controller.loadLibraryIndex(),
                        )?.artist
                        if (artist != null) {
                            onLoaded(artist)
                            // Returning here keeps the server lookup below from running and
                            // calling onLoaded a second time.
                            return
                        }
                    }
                    // Falls back to the server when the local library has no match.
                    val service = controller.subsonicApi() ?: return
                    // A server error or a null artist leaves onLoaded uncalled.
                    runCatching { service.getArtistWithAlbums(artistName) }.getOrNull()?.first
                        ?.let(onLoaded)
                }
}
