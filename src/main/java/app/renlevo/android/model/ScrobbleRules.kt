package app.renlevo.android.model

/**
 * Pure scrobble dedupe rule: a repeat of the last hash is never scrobbled, and a repeat of the
 * previous hash is skipped within 20 seconds of the last scrobble.
 */
object ScrobbleRules {
  fun shouldScrobble(
    hash: String,
    last: String?,
    previous: String?,
    lastAt: Long?,
    nowMs: Long,
  ): Boolean = when {
    last == hash -> false
    // Blocks A-B-A flips: with lastAt 100000, A again at 119999 is skipped and at 120000 allowed.
    previous == hash && lastAt != null && (nowMs - lastAt) < 20_000L -> false
    else -> true
  }
}
