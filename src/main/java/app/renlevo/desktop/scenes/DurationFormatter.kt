package app.renlevo.desktop.scenes

/**
 * Duration formatting for the Downloads screen.
 */
internal object DurationFormatter {
    /** Human duration for a total-seconds span — "H:MM:SS" past an hour, "M:SS" below it,
     *  "0:00" for negative input. */
    fun formatDuration(seconds: Int): String {
        if (seconds < 0) return "0:00"
        val h = seconds / 3600
        // Example: 3725 seconds gives h=1, m=2, s=5, so "1:02:05"; below an hour minutes stay
        // unpadded.
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        return if (h > 0) {
            "$h:${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
        } else {
            "$m:${s.toString().padStart(2, '0')}"
        }
    }
}
