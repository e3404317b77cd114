package app.renlevo.android.api.stats

/**
 * The result of one stats fetch. [cacheable] tells whether the result may be
 * persisted.
 */
internal data class ListeningStatsFetch<T>(
  val stats: T,
  val scannedPlays: Int,
  val isCapped: Boolean,
  val cacheable: Boolean = true,
)
