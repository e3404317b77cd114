package app.renlevo.android.api.stats

import kotlinx.serialization.Serializable

/** The persisted snapshot record for one profile + time range. */
@Serializable
internal data class ListeningStatsSnapshot<T>(
  val stats: T,
  val scannedPlays: Int,
  val isCapped: Boolean,
  val savedAtMs: Long,
)
