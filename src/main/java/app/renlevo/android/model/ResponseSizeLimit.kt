package app.renlevo.android.model

/**
 * How much of a server's JSON answer the app is willing to read into memory at once.
 */
internal object ResponseSizeLimit {
  /**
   * 33,554,432 bytes.
   */
  const val MAX_JSON_BYTES: Long = 32L * 1024 * 1024

  /** Roughly how many tracks fit in [bytes] of a single listing. */
  fun estimatedTracks(bytes: Long): Long = bytes / BYTES_PER_TRACK_ESTIMATE

  /** Rough JSON bytes per track of a single album listing (id + title + artist + album +
   *  duration etc.) — used only to describe the ceiling to the user, never to enforce it. */
  private const val BYTES_PER_TRACK_ESTIMATE = 1_250L

  /**
   * Strictly greater, so an answer of exactly the cap is still read.
   */
  fun isTooLarge(bytes: Long) = bytes > MAX_JSON_BYTES

  /**
   * Plain-language explanation for the error a refused answer surfaces as.
   */
  fun describeTooLarge(bytes: Long): String {
    val mb = bytes / (1024.0 * 1024.0)
    val capMb = MAX_JSON_BYTES / (1024 * 1024)
    // With these constants this reads 32 MB and about 26843 tracks.
    return "The server's answer is %.1f MB, more than this app will read at once (%d MB, about %d tracks in one list).".format(mb, capMb, estimatedTracks(MAX_JSON_BYTES))
  }
}
