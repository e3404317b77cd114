/*
 * Binds one station to a callback, yielding a no-argument handler calling callback(station).
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.RadioStation

internal class StationCallbackRunner(
    private val callback: (RadioStation) -> Unit,
    private val station: RadioStation
) : () -> Unit {

    override fun invoke() {
        callback(station)
    }
}
