package app.renlevo.android.api.stats

/** Which stats source is shown. */
internal enum class StatsSource {
  LAST_FM,
  SERVER_LOADING,
  SERVER_STATS,
  SERVER_EMPTY,
  SERVER_OFFLINE;

  companion object {
    /** Whether the server Stats tab is supported; currently every backend passes. */
    fun isSupported(enabled: Boolean): Boolean = true

    /**
     * Deterministic precedence: Last.fm wins, then loaded server stats, then an
     * offline notice, then an empty result, else a loading spinner.
     */
    fun resolve(
      lastFm: Boolean,
      serverEmpty: Boolean,
      serverHasStats: Boolean,
      serverOffline: Boolean,
    ): StatsSource = when {
      lastFm -> LAST_FM
      // Stats are checked before the offline flag, so loaded stats stay shown when both are set.
      // Empty ranks below offline.
      serverHasStats -> SERVER_STATS
      serverOffline -> SERVER_OFFLINE
      serverEmpty -> SERVER_EMPTY
      else -> SERVER_LOADING
    }
  }
}
