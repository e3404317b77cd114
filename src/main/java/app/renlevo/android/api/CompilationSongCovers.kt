/*
 * Resolves cover art for tracks through an injected artist/title lookup and caches the outcome per
 * track id in a StateFlow map. resolveCover and coverUrl only read that cache, while fetchCover
 * fills it. Under lock, fetchCover either reuses the cache or shares one lazy Deferred per id, so
 * concurrent callers for the same track wait on a single lookup. The lookup stores its result and
 * then drops the pending entry, but failures are never stored, so a later fetch tries again.
 */
package app.renlevo.android.api

import app.renlevo.android.model.ArtistFilter
import app.renlevo.android.model.CoverArt
import app.renlevo.android.model.Track
import app.renlevo.android.model.ArtistTitleMatcher
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CompilationSongCovers(
    @Volatile private var lastFm: (suspend (String, String) -> String?)?,
    private val isEnabled: () -> Boolean,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) {
    // A null value marks a track that was looked up without finding anything.
    private val mutableCoverUrls = MutableStateFlow<Map<String, String?>>(emptyMap())
    val coverUrls: StateFlow<Map<String, String?>> = mutableCoverUrls.asStateFlow()
    private val lock = Any()
    /**
     * Holds lookups in flight; entries are added in fetchCover and removed by the lookup itself on
     * success, failure or cancellation, always under lock.
     */
    private val pendingLookups = HashMap<String, Deferred<Result<String?>>>()

    fun resolveCover(track: Track?): CoverArt {
        if (track == null) return CoverArt.AlbumArt
        return ArtistFilter.artistOption(isEnabled(), ArtistFilter.matchesArtist(track), mutableCoverUrls.value[track.id])
    }

    fun coverUrl(track: Track?, enabled: Boolean): String? {
        if (!enabled) return null
        return (resolveCover(track) as? CoverArt.UrlCoverArt)?.url
    }

    suspend fun fetchCover(track: Track?): CoverArt {
        val enabled = isEnabled()
        val matchesArtist = track != null && ArtistFilter.matchesArtist(track)
        val lookup = lastFm
        val artist = track?.let { ArtistFilter.usableArtist(it) }?.trim()
        if (!enabled || !matchesArtist || lookup == null || artist == null) {
            return ArtistFilter.artistOption(enabled, matchesArtist, null)
        }
        // Checking the cache and registering the Deferred in one locked step stops two callers
        // from both starting a lookup for the same id.
        val deferred = synchronized(lock) {
            val cached = mutableCoverUrls.value
            if (cached.containsKey(track!!.id)) {
                return ArtistFilter.artistOption(true, true, cached[track.id])
            }
            pendingLookups[track.id]
                ?: startLookup(track.id, artist, track.title, lookup).also { pendingLookups[track.id] = it }
        }
        // start() on a Deferred that is already running does nothing, so every caller sharing it
        // can call this.
        deferred.start()
        // isEnabled is read again because the setting may have changed while the lookup ran.
        return deferred.await().fold(
            onSuccess = { url -> ArtistFilter.artistOption(isEnabled(), true, url) },
            onFailure = { CoverArt.AlbumArt }
        )
    }

    private fun startLookup(
        trackId: String,
        artist: String,
        title: String,
        lookup: suspend (String, String) -> String?
    ): Deferred<Result<String?>> = scope.async(start = CoroutineStart.LAZY) {
        val url = try {
            // Candidates are tried in order; a blank URL from the first pair is skipped and the
            // next pair is queried.
            ArtistTitleMatcher.lookupCandidates(artist, title).firstNotNullOfOrNull { (candidateArtist, candidateTitle) ->
                lookup(candidateArtist, candidateTitle)?.takeIf { it.isNotBlank() }
            }
        } catch (e: CancellationException) {
            // Dropping the entry lets the next fetch start a fresh lookup instead of awaiting a
            // cancelled one.
            synchronized(lock) { pendingLookups.remove(trackId) }
            throw e
        } catch (e: Exception) {
            // Nothing is cached here, so the caller gets AlbumArt and a later fetch retries.
            synchronized(lock) { pendingLookups.remove(trackId) }
            return@async Result.failure<String?>(e)
        }
        synchronized(lock) {
            // A null result is cached too, so a track without a cover is not looked up again.
            mutableCoverUrls.value += trackId to url
            pendingLookups.remove(trackId)
        }
        Result.success(url)
    }
}
