/*
 * Starts playback for one play mode. Shuffle mix takes its own path. With the mix option enabled,
 * the filtered mix source is published as a new ShufflePage after the busy flag is set; otherwise
 * the unfiltered source goes straight to startPlayback. Every other mode fetches catch-up tracks
 * on Dispatchers.Default, then either plays a random album or artist pick, or queues the ranked
 * favorites.
 */
package app.renlevo.desktop

import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.ShufflePage
import app.renlevo.android.model.TrackShuffler
import app.renlevo.desktop.scenes.PlayMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Helper driver: resolves [PlayMode], builds the playback source, and hands it to the player.
 */
class PlayModeStarter(
    private val mode: PlayMode,
    private val owner: AppController,
    private val shuffler: TrackShuffler,
) {
    suspend fun runSuspend() {
        if (mode == PlayMode.SHUFFLE_MIX) {
            if (owner.prefs().options().mix().enabled()) {
                val src = owner.filterPlayable(owner.loadMixSource())
                // An empty playable list returns before setBusy, so neither the busy flag nor the
                // page state changes.
                if (src.isEmpty()) return
                owner.setBusy(true)
                owner.shufflePageState().value = ShufflePage(src)
            } else {
                owner.startPlayback(owner.loadMixSource())
            }
            return
        }

        val catchUp = withContext(Dispatchers.Default) {
            CatchUpTracksFetch(owner).runSuspend()
        }
        val rules = owner.shuffleState().rules()
        when (mode) {
            PlayMode.RANDOM_ALBUM -> owner.startPlayback(shuffler.pickRandomAlbumTracks(catchUp, rules))
            PlayMode.RANDOM_ARTIST -> owner.startPlayback(shuffler.pickRandomArtistTracks(catchUp, rules))
            PlayMode.FAVORITES -> {
                val favorites = owner.favoriteSource().starred()
                val all = shuffler.getAllTracks(catchUp)
                // The starred set is used for both track and album ids, while artist ids stay
                // null.
                val ranked = FavoriteResolver.applyFavorites(
                    source = SearchResults(tracks = all),
                    starredIds = favorites,
                    starredAlbumIds = favorites,
                    starredArtistIds = null,
                )
                owner.queueTracks(ranked.tracks)
            }
            // Shuffle mix has already returned above.
            PlayMode.SHUFFLE_MIX -> {}
        }
    }
}
