/*
 * Resolves track ids by trying the normalized variants of each id in order, and also offers a
 * one-id variant walk, a retryable-error test and an index-status read that turns failures into
 * null.
 */
package app.renlevo.android.api

import app.renlevo.android.api.sync.IndexesGateAnswer
import app.renlevo.android.model.IdNormalizer
import app.renlevo.android.model.LookupCodes
import app.renlevo.android.model.LookupCodes.LookupAnswer
import app.renlevo.android.model.Track
import java.util.concurrent.CancellationException

object TrackLookup {

    data class Lookups(
        val found: Map<String, Track>,
        val answers: Map<String, LookupAnswer>
    )

    /**
     * For each raw id, variants are tried until one succeeds; each failure adds an answer and a
     * success adds FOUND. Example: with variants [a, b], a fails with a server code and b
     * succeeds, so the combined answers are [answerFor(code), FOUND] and found is keyed by the raw
     * id.
     */
    suspend fun lookupAll(rawIds: List<String>, lookup: suspend (String) -> Track): Lookups {
        val found = mutableMapOf<String, Track>()
        val answers = mutableMapOf<String, LookupAnswer>()
        for (id in rawIds) {
            val combo = mutableListOf<LookupAnswer>()
            for (key in IdNormalizer.variants(id)) {
                try {
                    found[id] = lookup(key)
                    combo.add(LookupAnswer.FOUND)
                    break
                } catch (e: CancellationException) {
                    throw e
                } catch (e: ApiErrors.ServerErrorException) {
                    combo.add(LookupCodes.answerFor(e.code))
                } catch (e: ApiErrors.NetworkException) {
                    // A network failure ends the whole lookup with what was collected so far
                    return Lookups(found, answers)
                } catch (e: Exception) {
                    combo.add(LookupAnswer.UNKNOWN)
                }
            }
            answers[id] = LookupCodes.combine(combo)
        }
        return Lookups(found, answers)
    }

    suspend fun <T> lookupAlternatives(id: String, lookup: suspend (String) -> T): T {
        val keys = IdNormalizer.variants(id)
        // Code 70 skips to the next key, and the last key runs unguarded at the end, so its errors
        // reach the caller. An id with no variants makes last() throw.
        for (key in keys.dropLast(1)) {
            try {
                return lookup(key)
            } catch (e: ApiErrors.ServerErrorException) {
                // Only error code 70 moves on to the next alternative key
                if (e.code == 70) continue
                throw e
            }
        }
        return lookup(keys.last())
    }

    fun isRetryable(e: Throwable): Boolean = e is ApiErrors.ServerErrorException || e is ApiErrors.ApiException

    /**
     * Cancellation is rethrown so the coroutine still stops; any other failure yields null.
     */
    suspend fun fetchValue(api: SubsonicApi, folderId: Long? = null): Long? =
        try {
            api.fetchIndexStatus(folderId).lastModified
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
}
