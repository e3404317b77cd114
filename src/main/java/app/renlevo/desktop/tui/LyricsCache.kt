package app.renlevo.desktop.tui

import app.renlevo.android.api.LyricsRepository
import app.renlevo.android.model.Lyrics
import app.renlevo.desktop.AppController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * Cache of lyrics per track, so the render loop doesn't refetch them on every
 * frame.
 *
 * Lyrics that fail to load are cached too, and retried once a retry window
 * has passed.
 */
class LyricsCache(
    private val store: AppController,
    private val scope: CoroutineScope,
) {

    /**
     * A cache entry. [lyrics] and [settled] are written once by the loading
     * coroutine and read by the render loop, hence volatile; [settledAtMs]
     * supports a retry window for tracks whose lyrics could not be fetched.
     */
    private class LyricsEntry(
        @Volatile var lyrics: Lyrics?,
        @Volatile var settled: Boolean,
        @Volatile var settledAtMs: Long = 0L,
    )

    private val cache = ConcurrentHashMap<String, LyricsEntry>()

    // Update cache whenever the repository publishes refreshed lyrics
    init {
        scope.launch {
            LyricsRepository.refreshFlow.collect { data ->
                // Lyrics without lines are stored as null
                val stored = data.lyrics.takeIf { it.lines.isNotEmpty() }
                // Overwrites any entry, including an in-flight placeholder, and marks it settled
                // now.
                cache[data.trackId] = LyricsEntry(stored, true, System.currentTimeMillis())
            }
        }
    }

    /**
     * Get lyrics for a track, using cache if available.
     * Returns null if still loading or failed to load.
     */
    fun getLyrics(trackId: String?): Lyrics? {
        if (trackId == null) return null
        // Cache hit? (computed once successfully; failures retry after a window)
        val cached = cache[trackId]
        if (cached != null) {
            val retryWindowMs = 30_000L
            // Only settled failures expire. In-flight entries and loaded lyrics are never retried.
            val retryDue = cached.settled && cached.lyrics == null &&
                System.currentTimeMillis() - cached.settledAtMs >= retryWindowMs
            if (!retryDue) return cached.lyrics
            // Two-argument remove drops the entry only if it is still this one, so a newer entry
            // from the refresh flow survives.
            cache.remove(trackId, cached) // retry a failed track after the window
        }
        // Miss: register an in-flight placeholder so concurrent callers don't start a
        // duplicate fetch, then load.
        val placeholder = LyricsEntry(null, false, 0L)
        // Atomic check-and-insert, so only one caller launches the fetch.
        if (cache.putIfAbsent(trackId, placeholder) != null) {
            return cache[trackId]?.lyrics // another caller is loading it
        }
        scope.launch {
            // With no API, loaded is null and is cached as a failure, which is retried after the
            // window.
            val loaded = store.subsonicApi?.let { api ->
                val track = store.player.playbackState.value.currentTrack?.takeIf { it.id == trackId }
                store.lyricsRepository.fetchLyrics(
                    api = api,
                    trackId = trackId,
                    artist = track?.artist,
                    title = track?.title,
                    client = store.lrcLibClient(),
                )
            }
            // Store all loads as null if no lines (failed fetch or empty)
            placeholder.lyrics = loaded?.takeIf { it.lines.isNotEmpty() }
            placeholder.settledAtMs = System.currentTimeMillis()
            // Written last: a reader that sees settled as true also sees the lyrics and timestamp
            // written before it.
            placeholder.settled = true // publish the fields
        }
        // Non-null only if the fetch already finished or a refresh replaced the entry.
        return cache[trackId]?.lyrics // null until the fetch lands
    }

    /**
     * Check if we have lyrics for the track.
     * Note: this will trigger a fetch (and return false) if not cached.
     * Prefer checking getLyrics() result directly.
     */
    fun hasLyrics(trackId: String?): Boolean = getLyrics(trackId)?.lines?.isNotEmpty() == true

    /** True once a fetch for this track has completed (success or failure). */
    fun isSettled(trackId: String?): Boolean = trackId != null && cache[trackId]?.settled == true

    /**
     * Find the index of the lyric line at a given time.
     */
    fun lineIndexAt(lyrics: Lyrics?, ms: Long): Int {
        if (lyrics == null) return -1
        var idx = -1
        for ((i, l) in lyrics.lines.withIndex()) {
            // Lines without a start time are skipped. The scan stops at the first line starting
            // after ms, so with starts 0, 5000 and 9000, ms 6000 gives 1. Before the first line it
            // gives -1.
            if ((l.startMs ?: continue) <= ms) idx = i else break
        }
        return idx
    }

    private companion object
}
