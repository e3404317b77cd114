/*
 * Deletes a radio station through the API, then marks radios as loaded.
 */
package app.renlevo.desktop

import app.renlevo.android.model.RadioStation

private suspend fun AppController.removeRadioStationImpl(station: RadioStation) {
    runCatching { api?.deleteInternetRadioStation(station.id) }
    // This runs even when the delete failed or no API exists.
    setLoaded(Destination.RADIOS, true)
}
