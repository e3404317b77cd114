package app.renlevo.desktop.system

/** Decides when a position jump really is a seek (vs. normal playback progression). */
object MprisSeekAnchor {
    // Largest gap between expected and reported position that still counts as normal progression.
    const val TOLERANCE_MS: Long = 1_000L

    /**
     * True when [next] should fire `Seeked`. Only real jumps -- not state changes, not track
     * changes, not normal tick-driven progression.
     */
    fun shouldNotify(
        previous: MprisPlayerState?,
        previousAtMs: Long,
        next: MprisPlayerState,
        nowMs: Long,
    ): Boolean {
        // No earlier state means there is nothing to jump from.
        val prev = previous ?: return false
        // A track change resets position by design and is not a seek.
        if (prev.track?.id != next.track?.id) return false
        val elapsedMs =
            if (prev.playbackState == MprisPlaybackState.PLAYING) {
                (nowMs - previousAtMs).coerceAtLeast(0L)
            } else {
                0L
            }
        // E.g. 10_000 while playing, 500 ms later expects 10_500; reporting 12_000 is 1_500 off, a
        // seek. Paused keeps 10_000 expected.
        val expectedMs = prev.positionMs + elapsedMs
        // Exactly TOLERANCE_MS off still counts as normal progression.
        return kotlin.math.abs(next.positionMs - expectedMs) > TOLERANCE_MS
    }
}
