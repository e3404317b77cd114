package app.renlevo.android.model

/**
 * Spaces calls out over time. It reserves a *slot* rather than sleeping itself and returns how
 * long the caller should wait before using it.
 */
class RateLimiter(private val intervalMs: Long) {
  private var nextAllowedMs = 0L
  fun reserveDelay(nowMs: Long): Long {
    // Reservations stack up: with an interval of 100, three calls at time 0 wait 0, 100 and 200.
    val slot = maxOf(nowMs, nextAllowedMs)
    nextAllowedMs = slot + intervalMs
    return slot - nowMs
  }
}
