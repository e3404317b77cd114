package app.renlevo.android.model

import kotlin.math.max
import kotlin.math.min

/**
 * Default values and clamping rules for playback and storage settings.
 */
object StorageDefaults {
    /** Default highlight mode. */
    val highlightMode = HighlightMode.AUTO

    /** Default ReplayGain tuning. */
    val tuning = ReplayGainSettings()

    /** Default player settings. */
    val playerSettings = EqualizerSettings()

    /** Default repeat mode. */
    private val mixMode = RepeatMode.OFF

    /** Bounds of a download-cache size; the maximum is also the default
     *  cache limit. */
    const val MIN_CACHE_LIMIT_BYTES = 1024L * 1024 * 1024
    const val MAX_CACHE_LIMIT_BYTES = 1024L * 1024 * 1024 * 1024

    /** Lowest value a configured cache limit is clamped to. */
    private const val MIN_CONFIGURED_CACHE_LIMIT_BYTES = 50L * 1024 * 1024 * 1024

    /** Defaults used when no valid value is given. */
    const val DEFAULT_DOWNLOAD_CACHE_BYTES = 5L * 1024 * 1024 * 1024
    const val DEFAULT_CONCURRENT_DOWNLOADS = 1

    /** Cache limit clamped to [MIN_CONFIGURED_CACHE_LIMIT_BYTES, MAX_CACHE_LIMIT_BYTES];
     *  a missing or non-positive limit gives [MAX_CACHE_LIMIT_BYTES]. */
    fun clampCacheLimit(limit: Long?): Long {
        val l = limit ?: return MAX_CACHE_LIMIT_BYTES
        if (l <= 0) return MAX_CACHE_LIMIT_BYTES
        // Example: a 10 GiB limit rises to 50 GiB, and a 2 TiB limit drops to 1 TiB.
        return max(MIN_CONFIGURED_CACHE_LIMIT_BYTES, min(MAX_CACHE_LIMIT_BYTES, l))
    }

    /** Download-cache size clamped between [MIN_CACHE_LIMIT_BYTES] and the
     *  clamped [cacheLimit]; a missing or non-positive value gives
     *  [DEFAULT_DOWNLOAD_CACHE_BYTES]. */
    fun clampDownloadCache(value: Long?, cacheLimit: Long? = null): Long {
        val v = value ?: return DEFAULT_DOWNLOAD_CACHE_BYTES
        if (v <= 0) return DEFAULT_DOWNLOAD_CACHE_BYTES
        // With no limit, the ceiling is 1 TiB. A value of 500 MiB becomes 1 GiB, and 5 GiB under a
        // 10 GiB limit stays 5 GiB, since that limit clamps up to 50 GiB.
        return max(MIN_CACHE_LIMIT_BYTES, min(clampCacheLimit(cacheLimit), v))
    }

    /** Highest allowed download concurrency. */
    const val MAX_CONCURRENT_DOWNLOADS = 4

    /** Download concurrency clamped to [1, MAX]; a missing value gives
     *  [DEFAULT_CONCURRENT_DOWNLOADS]. */
    fun clampConcurrentDownloads(value: Int?): Int {
        val v = value ?: return DEFAULT_CONCURRENT_DOWNLOADS
        // The floor is DEFAULT_CONCURRENT_DOWNLOADS, so changing the default also moves the floor.
        // For example, 0 gives 1 and 9 gives 4.
        return max(DEFAULT_CONCURRENT_DOWNLOADS, min(MAX_CONCURRENT_DOWNLOADS, v))
    }
}
