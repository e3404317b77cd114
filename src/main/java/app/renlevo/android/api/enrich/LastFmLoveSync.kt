/*
 * Sends a love or unlove through the injected setLovedCall, but only after three guards pass in
 * order: non-blank artist and title, sync enabled, account connected. Any exception from the call
 * other than cancellation becomes false.
 */
package app.renlevo.android.api.enrich

import app.renlevo.android.model.SeedBuilder
import app.renlevo.android.model.Track
import java.util.concurrent.CancellationException

class LastFmLoveSync(
    private val setLovedCall: suspend (artist: String, track: String, loved: Boolean) -> Boolean,
    private val enabledCheck: suspend () -> Boolean,
    private val connectedCheck: () -> Boolean,
) {

    /** Send a love or unlove. Returns false when artist/title is blank, sync is off,
     *  the account is not connected, or the call fails. */
    suspend fun setLoved(artist: String, title: String, loved: Boolean): Boolean {
        if (artist.isBlank() || title.isBlank()) return false
        if (!enabledCheck()) return false
        if (!connectedCheck()) return false
        val ok = try {
            setLovedCall(artist, title, loved)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not logged as a failed love.
            throw e
        } catch (e: Exception) {
            false
        }
        if (!ok) {
            println("[lastfm] ${if (loved) "love" else "unlove"} failed for $artist - $title. The next sync pushes a missed love.")
        }
        return ok
    }

    /**
     * The artist name comes from SeedBuilder.artistDisplay, and the same guards apply.
     */
    suspend fun setLovedTrack(track: Track, loved: Boolean): Boolean =
        setLoved(SeedBuilder.artistDisplay(track), track.title, loved)
}
