/*
 * Maps consecutive seek presses to a step in ms: one press gives 5 s, three give 10 s, six or more
 * give 60 s.
 */
package app.renlevo.android.model

object SeekStep {
    private val stepsMs = listOf(5_000L, 5_000L, 10_000L, 20_000L, 30_000L, 60_000L)

    fun stepFor(consecutivePresses: Int): Long = when {
        consecutivePresses <= 1 -> stepsMs.first()
        consecutivePresses <= stepsMs.size -> stepsMs[consecutivePresses - 1]
        else -> stepsMs.last()
    }
}
