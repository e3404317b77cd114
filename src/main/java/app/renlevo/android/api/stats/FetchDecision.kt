package app.renlevo.android.api.stats

/** The action a load should take, given cache state and the freshness rule. */
internal enum class FetchDecision {
  /** No snapshot exists; run the fetch. */
  FETCH,

  /** A fresh snapshot exists; show it and skip the refresh. */
  SHOW_SAVED,

  /** A stale snapshot exists; show it and refresh too. */
  SHOW_SAVED_AND_REFRESH,
}
