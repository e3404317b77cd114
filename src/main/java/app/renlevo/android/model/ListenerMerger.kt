package app.renlevo.android.model

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Resolves the listeners / my-play-count pair for a track. The listeners request and the
// my-play-count request are independent and run in parallel.
object ListenerMerger {
    data class Result<L>(val listeners: L?, val mine: MyPlayCount?)

    fun resolveSource(track: Track, hasLastFm: Boolean, prefer: MyPlayCountSource, myServerHasUsername: Boolean): TrackQuery =
        PlayCountResolver.resolveState(
            includeCount = myServerHasUsername, preferred = prefer, hasLastFm = hasLastFm, navidromeCount = track.playCount?.toLong(),
        )

    suspend fun <L> mergeListeners(
        track: Track,
        resolveSource: TrackQuery,
        hasLastFm: Boolean,
        listenersQuery: suspend (artist: String, song: String) -> L,
        mineQuery: suspend (artist: String, title: String) -> Long?,
        localMine: suspend () -> Long?,
    ): Result<L> = coroutineScope {
        /**
         * A missing display artist becomes empty text, so hasTarget rejects it.
         */
        val artist = ArtistNormalizer.displayArtist(track).orEmpty()
        val title = track.title
        // Listeners are only looked up when both artist and title are known.
        val hasTarget = artist.isNotEmpty() && title.isNotEmpty()
        val listenersD = async {
            if (hasLastFm && hasTarget) {
                listenersQuery(artist, title)
            } else {
                null
            }
        }
        /**
         * The play-count lookup ignores hasTarget; resolveSource receives both the remote and the
         * local query.
         */
        val mineD = async { resolveSource.resolve({ mineQuery(artist, title) }, localMine) }
        /**
         * Inside coroutineScope, a failure in either request cancels the other and is rethrown
         * here.
         */
        Result(listenersD.await(), mineD.await())
    }
}
