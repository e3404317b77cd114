package app.renlevo.android.api.peer

import app.renlevo.android.api.ConcurrentMapper
import app.renlevo.android.model.Track
import app.renlevo.android.model.json.SendToPayload
import java.util.concurrent.CancellationException

/**
 * Builds a [SendToPlan] from a source's [SendToPayload]. The payload's
 * `trackIds` resolve here into [Track]s. If the resolved list is shorter than
 * the payload's, `startIndex` is re-pointed at the payload's start track by
 * identity (falling back to clamp) and the playhead is zeroed when identity
 * can't be preserved.
 */
object SendToPlanner {

    /**
     * [clock] is the wall-time source for the elapsed-time adjustment;
     * it defaults to the system clock. [lookupTrack] resolves one track id;
     * throws map to `null`. Returns null when no track resolves.
     */
    suspend fun resolvePlan(
        plan: SendToPayload,
        startedAtMs: Long,
        clock: () -> Long = System::currentTimeMillis,
        lookupTrack: suspend (String) -> Track?,
    ): SendToPlan? {
        val ids = plan.trackIds
        val startTrackId = ids.getOrNull(plan.index)
        // Resolve concurrently; failed lookups map to null.
        val tracks: List<Track> = ConcurrentMapper.mapConcurrently(ids) { id ->
            try {
                lookupTrack(id)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
        }.filterNotNull()
        if (tracks.isEmpty()) return null
        // A partly resolved queue desyncs indices: re-point `index` by track identity
        // (falling back to clamp).
        val effectiveIndex = if (tracks.size != ids.size) {
            var start = -1
            for ((offset, t) in tracks.withIndex()) {
                if (t.id == startTrackId) {
                    start = offset
                    break
                }
            }
            start.takeIf { it >= 0 } ?: minOf(plan.index, tracks.size - 1)
        } else {
            plan.index
        }
        val current = tracks[effectiveIndex]
        // Carry the playhead only when the start track is still at that index;
        // a paused source hands off its position unchanged.
        val positionMs = if (current.id != startTrackId) {
            0L
        } else {
            plan.positionMs + if (plan.playing) (clock() - startedAtMs).coerceAtLeast(0L) else 0L
        }
        return SendToPlan(tracks, effectiveIndex, positionMs, plan.shuffle, plan.repeatMode)
    }
}
