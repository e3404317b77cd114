/*
 * No-argument handler that stores its station in the shared state, replacing any earlier value.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.RadioStation

internal class StationSelector(
    private val station: RadioStation,
    private val state: MutableState<RadioStation?>
) : () -> Unit {

    override fun invoke() {
        state.value = station
    }
}
