package app.renlevo.android.api.stats

import java.io.IOException

/** The persistence seam for the stats cache. Values are JSON strings. */
internal interface KeyValueStore {
  /** Returns the stored value for [key], or null when absent. */
  @Throws(IOException::class)
  fun get(key: String): String?

  /** Stores [value] under [key], overwriting any existing entry. */
  @Throws(IOException::class)
  fun put(key: String, value: String)
}
