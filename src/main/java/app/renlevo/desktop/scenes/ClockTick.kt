/*
 * Gives composables the current time in milliseconds, refreshed every intervalMs (15 seconds by
 * default) while they stay in composition.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import kotlinx.coroutines.delay

@Composable
fun rememberNowMs(intervalMs: Long = 15_000): Long =
    produceState(initialValue = System.currentTimeMillis(), key1 = intervalMs) {
        while (true) {
            delay(intervalMs)
            value = System.currentTimeMillis()
        }
    }.value
