package app.renlevo.desktop

internal class ArtistNameCorrection(
    private val controller: AppController,
    private val item: LibraryRoute,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The cast throws unless item is an ArtistD.
        val artist = (item as LibraryRoute.ArtistD).artist
        controller.updateArtistName(artist.id, artist.name)
    }
}
