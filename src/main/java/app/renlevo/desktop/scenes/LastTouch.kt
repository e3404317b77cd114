/*
 * Records the latest touch() time in Compose state (0 until called), plus a volume-to-percent
 * helper.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import kotlin.math.floor

internal class LastTouch {
    var timestamp: Long by mutableLongStateOf(0L)
    fun touch() { timestamp = System.currentTimeMillis() }

    /**
     * For example, 0.125f gives 12.5 + 0.5 = 13.0, which floors to 13, and negative volumes clamp
     * to 0.
     */
    companion object {
        /** 音量(0f-1f) → % 表示値（四捨五入）。 */
        fun toPercent(volume: Float): Int =
            floor(volume.coerceIn(0f, 1f) * 100.0 + 0.5).toInt()
    }
}
