/*
 * Wraps a station callback and one station as a no-argument action that calls back with that
 * station.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.RadioStation

/** Invokes the station callback. */
class StationClickAction(
    private val callback: (RadioStation) -> Unit,
    private val station: RadioStation,
) : () -> Unit {
    /**
     * Every call passes the station fixed at construction.
     */
    override fun invoke() = callback(station)
}
