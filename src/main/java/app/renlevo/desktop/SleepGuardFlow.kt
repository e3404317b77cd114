/*
 * Derives a Boolean flow from playback states by collecting source through SleepGuardMapper, which
 * applies shouldHoldSystemAwake to each state before emitting downstream.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.DesktopPlaybackState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SleepGuardFlow(
    private val source: Flow<DesktopPlaybackState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(SleepGuardMapper(collector))
    }
}
