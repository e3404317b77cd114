/*
 * Builds the album view's similar-artists and similar-tracks shelves from the AppController's
 * state flows. Each function reads the settings and the similar-item flows with collectAsState, so
 * its shelf is rebuilt whenever one of them changes. Artists already known to the controller open
 * directly, while a name search resolves on the given scope. Whether the scrobble services are
 * offered is read from ScrobbleGate.
 */
package app.renlevo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import app.renlevo.android.model.Artist
import app.renlevo.android.model.ArtistResolver
import app.renlevo.android.model.ShelfBuilder
import app.renlevo.android.model.Track
import app.renlevo.desktop.scenes.AlbumSimilarArtistsShelf
import app.renlevo.desktop.scenes.SimilarTracksShelf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The "Similar artists" shelf of an album. */
@Composable
fun albumSimilarArtistsShelf(controller: AppController, scope: CoroutineScope, onOpenArtist: (Artist) -> Unit, onNotOnServer: (String) -> Unit): AlbumSimilarArtistsShelf {
    val settings = controller.settingsStore.flow.collectAsState().value
    // The resolve suspends, so it runs on the caller's scope. Open passes the found artist on, and
    // NotOnServer passes the name on.
    val onFind: (String) -> Unit = { name: String ->
        scope.launch { when (val match = controller.resolveArtist(name)) {
            is ArtistResolver.ArtistMatch.Open -> onOpenArtist(match.artist)
            is ArtistResolver.ArtistMatch.NotOnServer -> onNotOnServer(match.name)
        } }
    }
    // onOpen, coverFor and inLibrary each call findArtist per name. A null result gives no cover,
    // no open action and counts as not in the library.
    return AlbumSimilarArtistsShelf(names = controller.similarArtists.collectAsState().value, source = controller.albumDetails.collectAsState().value, onOpen = { name -> controller.findArtist(name)?.let(onOpenArtist) }, coverFor = { name -> controller.findArtist(name)?.coverArtId }, inLibrary = { name -> controller.findArtist(name) != null }, onOpenLastFm = if (ScrobbleGate.instance.lastFmEnabled) {
        {}
    } else {
        // When a service is disabled, its callback is null, which leaves that action off the
        // shelf.
        null
    }, onOpenListenBrainz = if (ScrobbleGate.instance.listenBrainzEnabled) {
        {}
    } else {
        null
    }, onFind = onFind, onOpenUrl = { name -> controller.requestRefresh(name) }, shown = settings.showSimilarArtists, hideNotInLibrary = settings.hideEntriesNotInLibrary)
}

/** The "Similar tracks" shelf of an album. */
@Composable
fun albumSimilarTracksShelf(controller: AppController, onOpenTrack: (Track) -> Unit, onPlay: (() -> Unit)?): SimilarTracksShelf {
    val settings = controller.settingsStore.flow.collectAsState().value
    // The count feeds both the missing field and the hidden-items check below.
    val count = controller.similarTracksCount.collectAsState().value
    // onPlay is kept only when hasHiddenItems returns true for this count and the hide setting.
    // Otherwise, or when onPlay is null, the shelf gets null.
    val shownOnPlay = onPlay?.takeIf { ShelfBuilder.hasHiddenItems(count, settings.hideEntriesNotInLibrary) }
    return SimilarTracksShelf(tracks = controller.similarTracks.collectAsState().value, missing = count, onPlay = onOpenTrack, onOpenOnLastFm = shownOnPlay, shown = settings.showSimilarTracks, notInLibrary = controller.missingTracks.collectAsState().value, hideNotInLibrary = settings.hideEntriesNotInLibrary, onOpenUrl = { name: String -> controller.requestRefresh(name) }, offerLastFm = ScrobbleGate.instance.lastFmEnabled, offerListenBrainz = ScrobbleGate.instance.listenBrainzEnabled)
}
