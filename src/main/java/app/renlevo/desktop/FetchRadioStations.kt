/*
 * Wraps radio-station loading as a no-argument suspend function.
 */
package app.renlevo.desktop

import app.renlevo.android.api.loadRadioStations
import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.RadioStation

class FetchRadioStations(private val api: SubsonicApi, private val appController: AppController) : suspend () -> List<RadioStation> {
    /**
     * The store is read from the controller on every call, not captured at construction.
     */
    override suspend operator fun invoke(): List<RadioStation> =
        loadRadioStations(api, appController.radioStationStore)
}
