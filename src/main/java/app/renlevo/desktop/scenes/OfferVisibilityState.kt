package app.renlevo.desktop.scenes

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether the shared player bar is tucked away, as a multi-select bar takes its place. */
class OfferVisibilityState {
    private val tuckedState = MutableStateFlow(false)
    val tucked: StateFlow<Boolean> = tuckedState

    fun setTucked(tucked: Boolean) { tuckedState.value = tucked }

    companion object {
        val instance = OfferVisibilityState()
    }
}
