/*
 * Computes shouldHoldSystemAwake for each playback state and emits the result downstream, one
 * Boolean per state, so an unchanged result is emitted again.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.DesktopPlaybackState
import app.renlevo.desktop.system.shouldHoldSystemAwake
import kotlinx.coroutines.flow.FlowCollector

class SleepGuardMapper(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<DesktopPlaybackState> {
    override suspend fun emit(value: DesktopPlaybackState) {
        val shouldHold = shouldHoldSystemAwake(value)
        collector.emit(shouldHold)
    }
}
