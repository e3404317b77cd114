/*
 * Broadcasts a bare refresh signal: emitRefresh pushes Unit without suspending, and every active
 * collector of refreshFlow receives it.
 */
package app.renlevo.android.api

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** App-wide refresh signal. */
object RefreshBus {
    private val refreshEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val refreshFlow: SharedFlow<Unit> = refreshEvents.asSharedFlow()

    fun emitRefresh() {
        // tryEmit never suspends. With no collectors the signal is lost, since there is no replay.
        // If four buffered signals still wait on slow collectors, it returns false and drops this
        // one.
        refreshEvents.tryEmit(Unit)
    }
}
