package app.renlevo.android.model

import java.time.Instant
import java.time.ZoneId

/**
 * An open mix session: which mix is playing, which songs are currently queued
 * for it, and how to refetch it.
 *
 * The clock, hour, fetch and filter are plain functions so they can be
 * replaced in tests.
 */
data class MixForNowSession(
    /** Candidate mixes by slot. */
    val mixes: Map<String, Mix>,
    /** The mood currently shown. */
    val slot: String,
    /** Ids actually queued for [slot]. */
    val songIds: Set<String>,
    /** Current time in milliseconds. */
    val nowMs: () -> Long = { System.currentTimeMillis() },
    val hourOf: (Long) -> Int = { ms ->
        Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).hour
    },
    /** Fetch the fresh tracks for a playlist id. */
    val fetch: suspend (String) -> List<Track>,
    /** Extra filtering applied to a fetched list before it is kept. */
    val keep: (List<Track>) -> List<Track> = { it },
) {
    /** The mix to switch to when the mood changes; null when unchanged/unknown. */
    fun currentMix(): MixChoice<Mix>? {
        // The hour comes from nowMs in the system default zone. With no mix picked for that hour,
        // no switch happens.
        val current = MixResolver.pickMixFromMap(mixes, hourOf(nowMs())) ?: return null
        // A mix is returned only when the picked slot differs from the one shown.
        return if (current.slot != slot) current else null // still the showing mood
    }
}
