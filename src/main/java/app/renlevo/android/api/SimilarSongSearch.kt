package app.renlevo.android.api

import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumSortType
import app.renlevo.android.model.MixCache
import app.renlevo.android.model.SearchRepository
import app.renlevo.android.model.SeedPicker
import app.renlevo.android.model.SimilarTrackFinder
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackPicker
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Looks up tracks similar to [trackId], using the same id for the sonic and the
 * metadata lookup.
 */
suspend fun searchTracks(
    api: SubsonicApi,
    trackId: String,
    songCount: Int,
    loadsSonicSimilarTracks: Boolean? = null,
    sonicSimilarTracksTimeoutMs: Long? = null
): SearchRepository.SearchResult = searchTracksWithTimeout(
    api = api,
    sonicTrackId = trackId,
    standardTrackId = trackId,
    songCount = songCount,
    loadsSonicSimilarTracks = loadsSonicSimilarTracks,
    sonicSimilarTracksTimeoutMs = sonicSimilarTracksTimeoutMs
)

/** The songs similar to [trackId] as [searchTracks] finds them: the sonic lookup first only where [preferSonic]. */
suspend fun SubsonicApi.similarSongs(trackId: String, limit: Int, preferSonic: Boolean): SearchRepository.SearchResult =
    searchTracks(this, trackId, limit, loadsSonicSimilarTracks = preferSonic)

/**
 * Runs [SearchRepository.searchWithFallback] with a sonic lookup and a metadata
 * lookup. The sonic lookup yields nothing when sonic similarity is off (by default
 * when the server lacks sonic similarity) and, when [sonicSimilarTracksTimeoutMs] is given,
 * yields nothing once that timeout runs out.
 */
suspend fun searchTracksWithTimeout(
    api: SubsonicApi,
    sonicTrackId: String?,
    standardTrackId: String,
    songCount: Int,
    loadsSonicSimilarTracks: Boolean? = null,
    sonicSimilarTracksTimeoutMs: Long? = null
): SearchRepository.SearchResult {
    // The flag is read on every call. A null flag falls back to the server's sonic similarity support at the moment
    // of lookup.
    val loadSonicTracks: suspend (String) -> List<Track> = { id ->
        val useSonic = loadsSonicSimilarTracks ?: api.checkSonicSimilarity()
        if (!useSonic) emptyList() else api.getSonicSimilarTracks(id, songCount)
    }
    return SearchRepository.searchWithFallback(
        query = sonicTrackId,
        fallbackQuery = standardTrackId,
        enabled = loadsSonicSimilarTracks != false,
        primary = { id ->
            sonicSimilarTracksTimeoutMs?.let { ms ->
                withTimeoutOrNull(ms) { loadSonicTracks(id) } ?: emptyList()
            } ?: loadSonicTracks(id)
        },
        fallback = { id -> api.getSimilarSongs(id, songCount) },
        shouldRethrow = ApiErrorDetector::isApiError
    )
}

/**
 * Loads a sonic path between two songs through [SearchRepository.loadIfEnabled];
 * [isSessionActive] defaults to the server's sonic similarity support.
 */
suspend fun searchTracksIfAllowed(
    api: SubsonicApi,
    startSongId: String,
    endSongId: String,
    count: Int = 25,
    isSessionActive: Boolean? = null
): List<Track> {
    val active = isSessionActive ?: api.checkSonicSimilarity()
    return SearchRepository.loadIfEnabled(active) {
        api.getSonicPath(startSongId, endSongId, count)
    }
}

/**
 * Builds one [MixCache.SonicMix] per seed from the tracks found for it via
 * [SimilarTrackFinder], skipping seeds that yield none. A failing seed counts as
 * having no tracks.
 */
suspend fun buildSonicMixes(
    api: SubsonicApi,
    seeds: List<TrackPicker.Seed>,
    loadsSonicSimilarTracks: Boolean = true,
    maxSimilarTracks: Int = 20
): List<MixCache.SonicMix> {
    val mixes = seeds.mapNotNull { seed ->
        val results = try {
            searchTracksWithTimeout(
                api = api,
                sonicTrackId = seed.sonicSongId,
                standardTrackId = seed.standardSeedId,
                songCount = maxSimilarTracks,
                loadsSonicSimilarTracks = loadsSonicSimilarTracks,
                sonicSimilarTracksTimeoutMs = null
            ).tracks
        } catch (e: CancellationException) {
            // This catch must stay ahead of the generic one. CancellationException is an
            // Exception, so swallowing it would stop coroutine cancellation from propagating.
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        // An empty result becomes null, so mapNotNull drops that seed.
        SimilarTrackFinder.similarTracks(results, seed.excludeId)
            .takeIf { it.isNotEmpty() }
            ?.let { MixCache.SonicMix("Sonic Mix", seed.label, it) }
    }
    return MixCache.distinctMixes(mixes)
}

/**
 * Builds a play-history fetcher from [doctorClient] and a most-frequent-album
 * fetcher from [api], then hands both to [SeedPicker.fetchSeeds].
 *
 * @param nowMs end of the 14-day play-history window.
 */
suspend fun compareLibraryAlbums(
    api: SubsonicApi,
    seedA: TrackPicker.Seed,
    seedB: TrackPicker.Seed,
    libraryDoctorEnabled: Boolean,
    doctorClient: app.renlevo.android.api.librarydoctor.LibraryDoctorClient?,
    nowMs: Long = System.currentTimeMillis()
): app.renlevo.android.model.SeedPicker.Seeds {
    // Failures other than cancellation yield null instead of propagating.
    val historyFetcher = suspend {
        if (!libraryDoctorEnabled || doctorClient == null) null else try {
            // The window covers 14 days, which is 1,209,600,000 ms before nowMs.
            doctorClient.fetchRange(nowMs - 14L * 24 * 60 * 60 * 1000, nowMs)
                ?.map {
                    SeedPicker.Play(
                        songId = it.songId,
                        artistId = it.artistId,
                        title = it.title,
                        artist = it.artist,
                        playedAtMs = it.playedAtMs
                    )
                }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not turned into a null history.
            throw e
        } catch (e: Exception) {
            null
        }
    }
    val albumFetcher: suspend () -> Pair<Album, List<Track>>? = suspend {
        try {
            // Only the most frequent album is requested, and an empty library yields null.
            val first = api.getAlbumList(AlbumSortType.FREQUENT, 1).firstOrNull()
            if (first == null) null
            else {
                // A failed song load still yields the album, paired with an empty list. Only a
                // failed album-list call makes the whole result null.
                val songs = try {
                    api.getAlbumWithSongs(first.id).second
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation is not turned into an empty song list.
                    throw e
                } catch (e: Exception) {
                    emptyList()
                }
                first to songs
            }
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so that cancellation still propagates.
            throw e
        } catch (e: Exception) {
            null
        }
    }
    return SeedPicker.fetchSeeds(
        localArtistSeed = seedA,
        localTrackSeed = seedB,
        hasTrackSeed = false,
        recentPage = historyFetcher,
        frequentPage = albumFetcher
    )
}
