package app.renlevo.android.api

import app.renlevo.android.model.EnrichmentService
import app.renlevo.android.model.AutoMixFillException
import app.renlevo.android.model.AutoMixFiller
import app.renlevo.android.model.ExclusionRules
import app.renlevo.android.model.FillState
import app.renlevo.android.model.SeedBuilder
import app.renlevo.android.model.SeedLoaders
import app.renlevo.android.model.Track
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout

/**
 * The similarity-fetching layer, built on [SubsonicApi]. It builds the
 * [SeedLoaders] that the [AutoMixFiller] ladder draws from, runs the anchor
 * fill for a single track ([fetchSimilar]), and offers batched
 * ([fetchChunked]) and fall-through ([rankSeeds]) fetch helpers.
 */
object SimilarityApi {
    /**
     * Builds the [SeedLoaders] scheme. A null `fetch` leaves the similar source
     * empty; a null `api` leaves the search, top-songs and genre-random sources
     * empty.
     *
     * Every call through the similar source shares one deadline of [budgetMs],
     * measured by [clock] from the first call (see [withSharedDeadline]).
     */
    fun createSource(
        api: SubsonicApi?,
        fetch: (suspend (String, String) -> List<Track>)?,
        menuState: () -> ExclusionRules,
        extraIds: () -> List<String>,
        downloaded: (suspend () -> List<Track>)?,
        limit: Int = 20,
        budgetMs: Long = 6_000,
        clock: () -> Long = System::currentTimeMillis,
        preferredQuery: String? = null,
        strict: Boolean? = null,
        /**
         * The time window handed to each unified search call.
         */
        searchTimeoutMs: Long = 3_000L,
    ): SeedLoaders {
        // One wrapper is built per createSource call, so all similar calls from these loaders
        // share one budget. A new SeedLoaders starts a fresh one.
        val similarUnderDeadline =
            fetch?.let { rawSimilar -> withSharedDeadline(rawSimilar, budgetMs, clock) }
        return SeedLoaders(
            similarService = similarUnderDeadline,
            serverSimilar = api?.let { service ->
                { query ->
                    StepTimeout.runWithTimeout {
                        // The seed is a track or artist id; the server answers the songs similar to it.
                        service.getSimilarSongs(query, limit)
                    }
                }
            },
            serverTopSongs = api?.let { service ->
                { name -> StepTimeout.runWithTimeout { service.loadTopSongs(name, 10) } }
            },
            random = api?.let { service ->
                { genre ->
                    StepTimeout.runWithTimeout {
                        // Both are read on every call, so exclusions changed after the loaders
                        // were built still apply.
                        val menu = menuState()
                        val extras = extraIds()
                        // Excluded ids are dropped from the server's reply and the menu rules
                        // filter it, so both exclusion paths apply.
                        menu.filterTracks(
                            service.getRandomSongs(
                                size = 20,
                                genre = genre,
                            ).filterNot { it.id in extras },
                        )
                    }
                }
            },
            downloaded = downloaded,
        )
    }

    /**
     * Runs [fetch] per pair in batches of at most 8 concurrent calls and drops
     * per-pair failures, so one dead pair does not sink the batch. Cancellation
     * still propagates. Batches are appended in order.
     */
    suspend fun fetchChunked(
        pairs: List<Pair<String, String>>,
        fetch: suspend (counterId: String, albumId: String) -> Track?,
    ): List<Track> = coroutineScope {
        val fetched = mutableListOf<Track?>()
        // Chunks of 8 bound concurrency. For example, 20 pairs run as batches of 8, 8 and 4, and
        // each batch starts only after the previous one has fully finished.
        for (batch in pairs.chunked(8)) {
            val deferred = batch.map { (counterId, albumId) ->
                async {
                    try {
                        fetch(counterId, albumId)
                    } catch (cancellation: CancellationException) {
                        throw cancellation // cancellation must end the batch, not read as a dead pair
                    } catch (_: Exception) {
                        null // a dead pair drops; the rest of the batch stands
                    }
                }
            }
            // awaitAll keeps the order within a batch, so the results follow the order of pairs.
            fetched += deferred.awaitAll()
        }
        // Nulls from dead pairs are dropped only here, and empty input gives an empty list.
        fetched.filterNotNull()
    }

    /**
     * Tries each album in order and returns the first non-empty batch. A failed
     * lookup falls through to the next album instead of ending the search.
     *
     * If no album yields tracks, the first recorded failure is thrown; with no
     * failures an empty list is returned. Cancellation propagates immediately.
     */
    suspend fun rankSeeds(
        albums: List<EnrichmentService>,
        fetch: suspend (EnrichmentService) -> List<Track>,
    ): List<Track> {
        // Only the first exception is kept. Later failures are dropped once one is recorded.
        var failure: Exception? = null
        for (album in albums) {
            val batch = try {
                fetch(album)
            } catch (cancellation: CancellationException) {
                throw cancellation // same rule as fetchChunked: never fall through on cancellation
            } catch (exception: Exception) {
                if (failure == null) failure = exception // keep the first failure; keep trying
                emptyList()
            }
            if (batch.isNotEmpty()) return batch // a later album has seeds — the earlier dead end is moot
        }
        failure?.let { throw it } // no album had seeds — surface the failure, never silence it
        return emptyList()
    }

    /**
     * Fills similar tracks for [track] through [AutoMixFiller.fillAnchor], using
     * the sources available in [seeds]. The ids from [excluded] and the track's
     * own id are kept out of the result, and [limit] is the fill threshold.
     *
     * A failed fill throws [AutoMixFillException]; otherwise the filled tracks
     * are returned. [onWarn] receives the filler's warnings.
     */
    suspend fun fetchSimilar(
        track: Track,
        seeds: SeedLoaders,
        excluded: () -> Set<String>,
        limit: Int = 10,
        enabled: () -> Boolean = { true },
        onWarn: (String) -> Unit,
    ): List<Track> {
        val trackId = track.id
        // Whether the plan includes the similar and downloaded sources depends only on whether
        // those loaders are non-null.
        val plan = SeedBuilder.buildSeeds(
            track = track,
            featured = seeds.similarService != null,
            downloadOnly = seeds.downloaded != null,
        )
        val outcome = AutoMixFiller.fillAnchor(
            anchor = trackId,
            sources = plan,
            seeds = seeds,
            // The anchor itself is always kept out of the results.
            excludedIds = { excluded() + trackId },
            limit = limit,
            isAutoMixEnabled = enabled,
            logger = onWarn,
            isNetworkFailure = StepTimeout::isTransient,
        )
        // Every verdict other than Failed returns the outcome's tracks.
        if (outcome.verdict == FillState.Failed) throw AutoMixFillException(trackId)
        return outcome.tracks
    }

    /**
     * Wraps [fetch] in one deadline window: the deadline is fixed at the first
     * call as `clock() + budgetMs`, and every call is capped to whatever time
     * remains. Once the budget is spent, calls return an empty list; a call
     * that runs past the deadline fails with an [IOException].
     */
    fun withSharedDeadline(
        fetch: suspend (String, String) -> List<Track>,
        budgetMs: Long,
        clock: () -> Long,
    ): suspend (String, String) -> List<Track> {
        // Unset until the first call, so the budget starts when the similar source is first used,
        // not when it is built.
        var deadline: Long? = null
        return { first, second ->
            val cap = deadline ?: (clock() + budgetMs).also { deadline = it }
            // Example: budgetMs 6000 and a first call at t=1000 fix the deadline at 7000. A call
            // at t=5500 then gets 1500 ms.
            val remaining = cap - clock()
            if (remaining <= 0) {
                emptyList() // budget already spent: dry fetch, the ladder carries on
            } else {
                try {
                    withTimeout(remaining) { fetch(first, second) }
                } catch (_: TimeoutCancellationException) {
                    // TimeoutCancellationException is a CancellationException, so fetchChunked and
                    // rankSeeds would rethrow it as cancellation. As an IOException it counts as
                    // an ordinary failed fetch instead.
                    throw IOException("similarity service ran past its ${budgetMs}ms share of the pass")
                }
            }
        }
    }

}
