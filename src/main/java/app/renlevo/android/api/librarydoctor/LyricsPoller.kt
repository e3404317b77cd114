package app.renlevo.android.api.librarydoctor

import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.librarydoctor.FileChecker
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Checks whether the served lyrics for a song are now the expected ones: poll up to [maxPolls]
 * times, [pollIntervalMillis] apart.
 *
 * A verifiably-matching served track is FIXED immediately. A served track with non-blank lines
 * that does not verify is held as OTHER_LYRICS_SERVED and polling continues — a later poll that
 * verifies promotes to FIXED and stops early. A blank/null serve or a failed fetch keeps polling;
 * if no poll verifies FIXED, OTHER_LYRICS_SERVED wins over NOT_SERVED if anything was served,
 * else NOT_SERVED.
 *
 * The sleep function is injectable.
 */
class LyricsPoller(
    private val served: suspend (String) -> Lyrics?,
    private val pollIntervalMillis: Long = 3000L,
    maxPolls: Int = 10,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
) {
    // Clamped so a zero or negative maxPolls still fetches once instead of returning NOT_SERVED
    // unfetched.
    private val maxPolls = maxOf(1, maxPolls)

    suspend fun pollForLyrics(title: String, artist: String): VerificationResult {
        var servedSomething = false
        for (attempt in 0 until maxPolls) {
            // A cancelled caller stops early and gets the result gathered so far.
            if (!currentCoroutineContext().isActive) break
            // The first fetch is immediate; with the defaults, the tenth starts after nine sleeps,
            // about 27000 ms.
            if (attempt > 0) sleep(pollIntervalMillis)

            val lyrics = try {
                served(title)
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not treated as a failed fetch.
                throw e
            } catch (e: Exception) {
                // Any other failure counts as nothing served, and polling continues.
                null
            }

            // Whitespace-only lines do not count as served.
            if (lyrics != null && lyrics.lines.any { it.text.isNotBlank() }) {
                servedSomething = true
                // A verified serve is terminal; an unverified serve is held and polling continues,
                // so a later verifying poll can still promote to FIXED.
                if (FileChecker.matchesLyrics(artist, lyrics)) return VerificationResult.FIXED
            }
            // Mismatched / blank / null → keep polling
        }
        return if (servedSomething) VerificationResult.OTHER_LYRICS_SERVED else VerificationResult.NOT_SERVED
    }

    companion object {
        fun isFixed(result: VerificationResult): Boolean {
            return result == VerificationResult.FIXED
        }
    }
}
