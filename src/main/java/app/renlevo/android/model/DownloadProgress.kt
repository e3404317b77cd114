/*
 * Maps a done/total count to a progress state, and only counts with 0 < done < total yield a
 * fractional Partial.
 */
package app.renlevo.android.model

import kotlin.ranges.coerceIn

/**
 * Download progress: none, partial (0..<1), or complete (≥1).
 */
sealed interface DownloadProgress {
    data object None : DownloadProgress
    data class Partial(val fraction: Double) : DownloadProgress
    data object Complete : DownloadProgress

    companion object {
        fun of(done: Int, total: Int): DownloadProgress {
            // A zero or negative total also returns None, so the division below never divides by
            // zero.
            if (total <= 0 || done <= 0) return None
            if (done >= total) return Complete
            val f = done.toDouble() / total.toDouble()
            return Partial(f.coerceIn(0.0, 1.0))
        }
    }
}
