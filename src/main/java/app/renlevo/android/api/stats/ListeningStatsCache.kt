package app.renlevo.android.api.stats

import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Caches listening-stats snapshots as JSON strings in a [KeyValueStore], keyed by
 * range and profile. All store access is best-effort — a failure is a cache miss,
 * never an error.
 *
 * The decision policy is kept apart from storage: [decide] maps a snapshot + now
 * to a [FetchDecision].
 */
internal class ListeningStatsCache<T>(
  private val store: KeyValueStore,
  serializer: KSerializer<T>,
) {
  private val snapshotSerializer = ListeningStatsSnapshot.serializer(serializer)

  /** Loads a snapshot, or null when missing/corrupt (treated as a miss). */
  fun load(profileKey: String, rangeKey: String): ListeningStatsSnapshot<T>? {
    // A null from the store and an IOException (or any other failure) from get both end as a miss.
    val raw =
      runCatching { store.get(key(profileKey, rangeKey)) }.getOrNull() ?: return null
    return try {
      json.decodeFromString(snapshotSerializer, raw)
    } catch (e: Exception) {
      null
    }
  }

  /** Best-effort persist; a write failure is silently ignored. */
  fun save(snapshot: ListeningStatsSnapshot<T>, profileKey: String, rangeKey: String) {
    val encoded =
      try {
        json.encodeToString(snapshotSerializer, snapshot)
      } catch (e: Exception) {
        // If encoding fails, nothing is written and any older entry stays in place.
        return
      }
    runCatching { store.put(key(profileKey, rangeKey), encoded) }
  }

  /**
   * For example, key(" Main ", "week") ends in ".week.main", so profiles that differ only in case
   * or outer spaces share one entry.
   */
  companion object {
    /**
     * Extra fields in a stored snapshot are skipped rather than turning the load into a miss.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Store key for a range and a profile; the profile is trimmed and lowercased. */
    fun key(profileKey: String, rangeKey: String): String =
      "app.renlevo.lastfm.listeningStats.v1." + rangeKey + "." +
        profileKey.trim().lowercase(Locale.ROOT)

    /** Pure decision: what a load should do given the snapshot and the clock. */
    fun decide(snapshot: ListeningStatsSnapshot<*>?, nowMs: Long): FetchDecision = when {
      snapshot == null -> FetchDecision.FETCH
      // Fresh only when `age >= 0 && age < 15 min`: a future-dated snapshot refreshes
      // instead of being shown as fresh.
      nowMs - snapshot.savedAtMs in 0 until 15 * 60 * 1000L -> FetchDecision.SHOW_SAVED
      else -> FetchDecision.SHOW_SAVED_AND_REFRESH
    }
  }
}
