package app.renlevo.desktop.cast

import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.Track
import app.renlevo.android.model.dlna.UrlMatcher
import app.renlevo.android.model.dlna.UrlMatcher.ChangeKind
import app.renlevo.android.model.dlna.UrlMatcher.TrackLocation

/**
 * The renderer's next-track slot, and the decisions about it.
 *
 * The polls report the URI the renderer is on. When it is the one handed to the slot, the renderer moved on by itself and the queue follows it; a URI this session never sent means somebody else has the speaker.
 *
 *   [playingUri] — what the renderer is on now.
 *   [pendingUri] — id of the track handed to the slot.
 *   [sentUri] — the URI that went out with SetNextAVTransportURI.
 *   [nextRefused] — the renderer has refused SetNextAVTransportURI once; the end of each track moves the queue instead.
 *   [skippedUri]  — id of a track whose SetNextAVTransportURI got no answer, so it is not asked for again. Cleared when the renderer moves.
 */
class RendererQueue(
    /** Hand the track to SetNextAVTransportURI; null when nothing was sent. */
    private val sendNext: (Track) -> Sent?,
    /** SetNextAVTransportURI("",""): empty the slot. */
    private val clearNext: () -> Unit,
    private val log: (String) -> Unit = ::println,
) {

    /** What actually went out — paired, so a refusal cannot be filed under a URI that was never sent. */
    data class Sent(val uri: String, val result: UpnpControlClient.Result)

    private var playingUri: String? = null
    private var pendingUri: String? = null
    private var sentUri: String? = null
    /**
     * reset() leaves this flag untouched, so it lasts for the whole life of the object.
     */
    private var nextRefused = false
    private var skippedUri: String? = null
    private var warnedElsewhere = false

    /**
     * Forget the session: the next poll decides where the renderer stands.
     *
     * A refusal of SetNextAVTransportURI is kept.
     */
    fun reset() {
        playingUri = null
        pendingUri = null
        sentUri = null
        skippedUri = null
        warnedElsewhere = false
    }

    /** Whether a track is in the slot. */
    val isQueued: Boolean get() = sentUri != null

    /** Id of the track in the slot. */
    val nextUri: String? get() = pendingUri.takeIf { sentUri != null }

    /**
     * A STOPPED poll: when the renderer is on the handed URI, it moved on by itself and the queue follows.
     *
     * @param polledUri the renderer's current URI, or null when it did not answer.
     * @param repeatMode consulted only to know where the slot's track sits.
     * @return the index the queue moved to, or null when it stayed put.
     */
    fun onPoll(polledUri: String?, tracks: List<Track>, index: Int, repeatMode: RepeatMode): Int? {
        val queued = sentUri ?: return null
        // A blank polled URI counts as no answer. The queue moves only when UrlMatcher places the
        // renderer on the handed URI; in every other case no state changes.
        if (UrlMatcher.locate(polledUri?.trim()?.ifEmpty { null }, playingUri, queued) != TrackLocation.ON_NEXT) return null

        return onRendererMoved(tracks, index, repeatMode, queued, "seen on a STOPPED poll")
    }

    /**
     * The renderer's clock started over while its URI did not change: the handed track is playing.
     *
     * Does nothing when no track was handed.
     */
    fun onClockRestarted(polledUri: String?, tracks: List<Track>, index: Int, repeatMode: RepeatMode): Int? {
        if (sentUri == null) return null
        // With no usable polled URI, the last known playing URI becomes the current one again.
        val uri = polledUri?.trim()?.ifEmpty { null } ?: playingUri
        return onRendererMoved(tracks, index, repeatMode, uri, "its clock started over and its URI did not change")
    }

    /**
     * A poll while playing. Follows the renderer when it is on the handed URI, and otherwise keeps the next-track slot filled.
     *
     * @param polledUri the renderer's current URI; null means no answer.
     * @return the index the queue moved to, or null when it stayed put.
     */
    fun onTrackChange(polledUri: String?, tracks: List<Track>, index: Int, repeatMode: RepeatMode): Int? {
        val uri = polledUri?.trim()?.ifEmpty { null }
        // A first observation only remembers where the renderer stands.
        if (playingUri == null && sentUri == null && uri != null) playingUri = uri

        when (UrlMatcher.locate(uri, playingUri, sentUri)) {
            // A move returns at once, so the slot is not refilled in the same poll. When
            // onRendererMoved finds no index, control falls through to refill the slot.
            TrackLocation.ON_NEXT -> onRendererMoved(tracks, index, repeatMode, sentUri, "its URI is the handed one")?.let { return it }
            // The warning is logged once; reset() lets it fire again.
            TrackLocation.ELSEWHERE -> if (!warnedElsewhere) { warnedElsewhere = true
                log("[cast] the renderer reports a URI this session never sent; somebody else has the speaker")
            }
            TrackLocation.ON_CURRENT -> Unit
        }

        // Nothing is offered to the slot until some URI has been seen.
        if (playingUri == null) return null

        val nextIndex = UrlMatcher.nextIndex(index, tracks.size, repeatMode)
        val nextId = nextIndex?.let { tracks[it].id }
        // A track whose SetNextAVTransportURI got no answer is not offered again.
        if (nextId != null && nextId == skippedUri) return null

        when (UrlMatcher.changeKind(nextId, pendingUri, nextRefused, shouldRetryTranscode = true)) {
            ChangeKind.SET -> {
                val sent = sendNext(tracks[nextIndex!!])
                when {
                    sent == null -> {}   // nothing was sent
                    // pendingUri and sentUri are set together, and only on success, so isQueued
                    // and nextUri agree.
                    sent.result.ok -> { pendingUri = nextId; sentUri = sent.uri }
                    // The renderer answered and refused: from now on the end of each track moves the queue.
                    sent.result.isHttpError -> {
                        nextRefused = true
                        log("[cast] the renderer refused SetNextAVTransportURI (${sent.result.error}); the end of each track moves the queue")
                    }
                    // No answer: this track is not offered again.
                    else -> {
                        // onRendererMoved clears this, so the track may be offered again after the
                        // renderer moves.
                        skippedUri = nextId
                        log("[cast] SetNextAVTransportURI got no answer (${sent.result.error}); not asking again for this track")
                    }
                }
            }
            // Both ids are dropped when the slot is emptied, so isQueued turns false immediately.
            ChangeKind.CLEAR -> { clearNext(); pendingUri = null; sentUri = null }
            ChangeKind.NONE -> Unit
        }
        return null
    }

    private fun onRendererMoved(
        tracks: List<Track>,
        index: Int,
        repeatMode: RepeatMode,
        playingUri: String?,
        reason: String,
    ): Int? {
        // The new index comes from the pending track's id, not from the polled URI. With no
        // pending id, the result is null, but the session state below is still cleared.
        val moved = pendingUri?.let { UrlMatcher.indexOfTrack(it, tracks.map(Track::id), index, repeatMode) }
        log("[cast] the renderer moved on by itself to ${pendingUri ?: "?"} ($reason); the queue follows to ${moved ?: "nothing"}")
        // The parameter shadows the field, hence "this". The renderer's observed URI becomes the
        // current one.
        this.playingUri = playingUri
        pendingUri = null
        sentUri = null
        skippedUri = null
        return moved
    }
}
