/*
 * Sends a station's new name and URLs to the API, then marks radios as loaded.
 */
package app.renlevo.desktop

import app.renlevo.android.model.RadioStation

private suspend fun AppController.updateInternetRadioStationImpl(station: RadioStation, name: String, streamUrl: String, homePageUrl: String) {
    runCatching { api?.updateInternetRadioStation(station.id, name, streamUrl, homePageUrl) }
    // This is reached even after a failed update or with no API.
    setLoaded(Destination.RADIOS, true)
}
