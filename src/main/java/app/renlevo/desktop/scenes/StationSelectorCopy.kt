/*
 * Parameterless handler writing its station into the shared state, overwriting whatever was there
 * before.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.RadioStation

internal class StationSelectorCopy(
    private val station: RadioStation,
    private val state: MutableState<RadioStation?>
) : () -> Unit {

    override fun invoke() {
        state.value = station
    }
}
