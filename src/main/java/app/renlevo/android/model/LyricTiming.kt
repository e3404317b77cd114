package app.renlevo.android.model

/**
 * Estimates sub-line lyric progress when the source only has line-level timing.
 */

/**
 * Rough duration estimate for a single lyric line from its trimmed length: 110 ms per
 * character, clamped to 2..8 s, and 0 for an empty line.
 */
fun estimateDurationMs(text: String): Long {
  val chars = text.trim().length
  if (chars == 0) return 0L
  // E.g. 10 chars gives 1100 ms, raised to 2000; 100 chars gives 11000, capped at 8000.
  return (chars * 110L).coerceIn(2_000L, 8_000L)
}

/**
 * 0.0..1.0 progress for [lines][i] at [nowMs], measured from the end of the line's estimated
 * duration ([estimateDurationMs]) to the next line's `startMs`.
 *
 * Returns `null` when either line or its `startMs` is missing, when a non-blank line is
 * followed by a blank one, when that span is shorter than [minStartToStartMs], or when [nowMs]
 * is before the estimated end.
 */
fun lineProgressAt(
  lines: List<LyricLine>,
  i: Int,
  nowMs: Long,
  minStartToStartMs: Long = 5_000L,
): Float? {
  val cur = lines.getOrNull(i) ?: return null
  val curStart = cur.startMs ?: return null
  val next = lines.getOrNull(i + 1) ?: return null
  val nextStart = next.startMs ?: return null
  // A line followed by a blank line gets no progress.
  if (cur.text.isNotBlank() && next.text.isBlank()) return null
  val estEnd = curStart + estimateDurationMs(cur.text)
  // E.g. start 0, 20 chars (estimated end 2200), next start 10000: duration 7800, so at 6100
  // progress is 0.5.
  val duration = nextStart - estEnd
  if (duration < minStartToStartMs) return null
  val elapsed = nowMs - estEnd
  if (elapsed < 0) return null
  return (elapsed.toFloat() / duration).coerceIn(0f, 1f)
}
