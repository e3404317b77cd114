package app.renlevo.android.api

import app.renlevo.android.model.PlaybackTransition
import app.renlevo.android.model.PlaylistRules
import app.renlevo.android.model.RoutePlanner
import app.renlevo.android.model.Track
import app.renlevo.android.model.isValidTransition

/**
 * Checks, builds and starts track transitions against an optional [SubsonicApi].
 */
object SongPathHelper {

    /**
     * Whether [trackId] is valid under [PlaylistRules], given whether [api] is enabled.
     */
    fun isAvailable(trackId: String, api: SubsonicApi?, forced: Boolean): Boolean =
        PlaylistRules.isPlayableTrack(trackId, api?.isSonicSimilaritySupported() == true, forced)

    /**
     * Whether a transition from [start] to [destination] is valid, given whether [api] is enabled.
     */
    fun isAvailableFor(
        start: String, destination: String?, startIsPlaying: Boolean,
        api: SubsonicApi?, forced: Boolean,
    ): Boolean {
        // A null api counts as disabled here, the same as an api whose isSonicSimilaritySupported() returns false.
        return isValidTransition(PlaylistRules, start, destination, startIsPlaying, api?.isSonicSimilaritySupported() == true, forced)
    }

    /**
     * Build a [PlaybackTransition] from user-facing inputs.
     */
    fun buildPlayback(
        start: Track, destination: Track?, startIsPlaying: Boolean,
        stops: Int, api: SubsonicApi?, forced: Boolean,
    ): PlaybackTransition? {
        // The api is reduced to a single enabled flag, so a null api and a disabled api build the
        // same transition.
        return PlaybackTransition.createTransition(
            start, destination, startIsPlaying,
            stops, api?.isSonicSimilaritySupported() == true, forced,
        )
    }

    /**
     * Runs [SubsonicApi.checkSonicSimilarity] on [api]; does nothing without an api.
     */
    suspend fun refreshSonicSimilarity(api: SubsonicApi?) {
        // The result is discarded and only the call's effect matters; with a null api nothing is
        // called.
        api?.checkSonicSimilarity()
    }

    /**
     * Create a [RoutePlanner] that fetches tracks from the API given by [apiProvider].
     */
    fun createQueue(
        track: Track, apiProvider: () -> SubsonicApi?,
        stops: Int,
        destination: Track?,
        loader: suspend (String, List<Track>) -> Unit,
    ): RoutePlanner {
        // apiProvider is read on every fetch rather than once here, so a missing api throws
        // IllegalArgumentException at fetch time, not at creation.
        return RoutePlanner(
            track, stops,
            { from: String, to: String, count: Int ->
                val api = requireNotNull(apiProvider()) { "Not connected to a server" }
                api.getSonicPath(from, to, count)
            },
            loader,
            ::isNotFound,
            destination,
        )
    }

    /** Create a [RoutePlanner] from a [PlaybackTransition]. */
    fun createQueueFrom(
        transition: PlaybackTransition,
        apiProvider: () -> SubsonicApi?,
        loader: suspend (String, List<Track>) -> Unit,
    ): RoutePlanner = createQueue(
        track = transition.start,
        apiProvider = apiProvider,
        stops = transition.stops,
        destination = transition.destination,
        loader = loader,
    )

    /**
     * Only HTTP 404 counts as not found; other status codes and other exception types do not.
     */
    private fun isNotFound(e: Throwable): Boolean =
        e is ApiErrors.HttpStatusException && e.code == 404
}
