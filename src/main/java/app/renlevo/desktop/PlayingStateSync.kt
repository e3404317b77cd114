/*
 * Builds a suspending coroutine block that asks the view model whether playback is running and
 * writes that answer into a Compose boolean state.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PlayingStateSync(
    private val viewModel: DesktopViewModel,
    private val stateHolder: MutableState<Boolean>
) {
    val event: suspend CoroutineScope.() -> Unit = {
        setFlagState(stateHolder, viewModel.checkPlaying())
    }
}

/**
 * Compose readers of this state are notified of the new value.
 */
private fun setFlagState(state: MutableState<Boolean>, value: Boolean) { state.value = value }
