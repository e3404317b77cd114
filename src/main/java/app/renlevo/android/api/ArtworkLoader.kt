package app.renlevo.android.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Looks up artwork for radio track changes. Results are protected by a
 * generation counter, so superseded or disabled lookups are discarded.
 * [onArtwork] is called with the new URL, or with null when previously shown
 * artwork is cleared.
 */
class ArtworkLoader(
    private val scope: CoroutineScope,
    /** Re-checked at every request. */
    private val enabledCheck: () -> Boolean,
    /** Fallback URL resolver, read at every request when [lookup] yields none. */
    private val resolver: () -> (suspend (trackId: String?, stationName: String) -> String?)?,
    private val onArtwork: (String?) -> Unit,
    private val lookup: () -> (suspend (trackId: String?, stationName: String) -> RadioTrackArtwork?)?,
) {
    @Volatile var artworkUrl: String? = null
        private set
    @Volatile var coverArtId: String? = null
        private set

    private var generation = 0L
    private var active = false
    /** Whether the last artwork handed to [onArtwork] is still shown (not yet cleared). */
    private var artworkShown = false
    /** Last (trackId, stationName) processed — duplicate callbacks no-op only if they match both. */
    private var lastRequestId: String? = null
    private var lastRequestSource: String? = null

    /** Turn on and forget everything from a previous session. */
    @Synchronized fun enable() {
        // Bumping the generation makes any launched lookup discard its result.
        generation++
        active = true
        artworkShown = false
        lastRequestId = null
        lastRequestSource = null
        artworkUrl = null
        coverArtId = null
    }

    /** Turn off, invalidate in-flight lookups, and drop both artwork forms. */
    @Synchronized fun disable() {
        generation++
        active = false
        artworkShown = false
        lastRequestId = null
        lastRequestSource = null
        artworkUrl = null
        coverArtId = null
    }

    /**
     * Record a track change and start a lookup if it's a NEW `(id, name)` pair that
     * passes the active + enabled gates. Returns true when something was recorded.
     * Same-pair callbacks no-op.
     */
    fun request(id: String?, name: String): Boolean {
        val myGen: Long
        val hadArtwork: Boolean
        val lookupFn: (suspend (String?, String) -> RadioTrackArtwork?)?
        synchronized(this) {
            // Both fields must match; a null id matches only a previous null id.
            if (lastRequestId == id && lastRequestSource == name) return false
            lastRequestId = id
            lastRequestSource = name
            generation++
            myGen = generation
            // Read before clearing, so a null notification goes out only when artwork was actually
            // shown.
            hadArtwork = artworkShown
            artworkUrl = null
            coverArtId = null
            lookupFn = if (!active || !enabledCheck()) {
                null
            } else {
                // The full lookup wins; the URL-only resolver is consulted only when lookup()
                // returns null.
                lookup() ?: resolver()?.let { fallback ->
                    // The URL-only fallback never produces cover-art metadata.
                    val wrapped: suspend (String?, String) -> RadioTrackArtwork? = { trackId, stationName ->
                        fallback(trackId, stationName)?.let { RadioTrackArtwork(it, null) }
                    }
                    wrapped
                }
            }
            if (lookupFn == null) artworkShown = false
        }
        // Still returns true: the pair is recorded, so a repeat is a no-op until enable() or
        // disable() resets it.
        if (lookupFn == null) {
            if (hadArtwork) onArtwork(null)
            return true
        }
        scope.launch {
            // A null result still replaces the previous track's URL and id.
            val result = lookupFn(id, name)
            val url = result?.url
            val notify = synchronized(this@ArtworkLoader) {
                // A newer request, enable() or disable() changed the generation; drop this result
                // without notifying.
                if (generation != myGen || !active) return@launch
                artworkUrl = url
                coverArtId = result?.coverArtId
                artworkShown = url != null
                // Notify for a new URL or to clear shown artwork; a null result with nothing shown
                // stays silent.
                url != null || hadArtwork
            }
            if (notify) onArtwork(url)
        }
        return true
    }
}
