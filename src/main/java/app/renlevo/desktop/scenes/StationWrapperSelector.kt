/*
 * No-argument handler storing a new RadioStationHolder around its station in state on every call,
 * replacing prior value.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.RadioStation

internal class StationWrapperSelector(
    private val station: RadioStation,
    private val state: MutableState<RadioStationHolder?>
) : () -> Unit {

    override fun invoke() {
        state.value = RadioStationHolder(station)
    }
}
