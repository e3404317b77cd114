package app.renlevo.desktop

import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import kotlinx.coroutines.CoroutineScope

/** Loads the albums of [artist], starting from the already known [albums]. */
internal suspend fun CoroutineScope.runOn(
    appController: AppController,
    artist: Artist,
    albums: List<Album>,
) {
    // The receiver scope is unused; all the work runs in the controller call.
    appController.loadArtistAlbums(artist, albums)
}
