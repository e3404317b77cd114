package app.renlevo.android.model

import kotlin.random.Random

object RandomIndex {
    /**
     * The concrete start index for a track list. An explicitly picked index is clamped into
     * `[0, count)`; otherwise a random index in `[0, count)` is chosen (a single track always gives 0).
     * The random source is injectable.
     */
    fun pickIndex(count: Int, preferred: Int?, random: Random = Random.Default): Int {
        // Guards nextInt, which throws for a non-positive bound, and coerceIn, which throws when
        // count - 1 is below zero.
        if (count <= 0) return 0 // nothing to pick from
        return if (preferred != null) preferred.coerceIn(0, count - 1) else random.nextInt(count)
    }
}
