/*
 * Accepts any station and always returns null, doing nothing else.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.RadioStation

internal object StationIgnorer : (RadioStation) -> Nothing? {
    override fun invoke(station: RadioStation): Nothing? = null
}
