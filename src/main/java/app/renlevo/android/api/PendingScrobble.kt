/*
 * Serializable record of a scrobble still to be sent, with its retry count; appendCapped keeps
 * only the newest entries.
 */
package app.renlevo.android.api

import kotlinx.serialization.Serializable

@Serializable
data class PendingScrobble(val trackId: String, val timeMs: Long, val attempts: Int = 0) {
    companion object {
        const val MAX_ATTEMPTS = 5

        const val CAP = 500

        /**
         * Adds at the end, then drops the oldest: cap 3 over [a,b,c] plus d gives [b,c,d].
         */
        fun appendCapped(current: List<PendingScrobble>, add: PendingScrobble, cap: Int): List<PendingScrobble> =
            (current + add).takeLast(cap)
    }
}
