package app.renlevo.android.api

/**
 * Loads the Internet Radio stations through the store's `loadStationsFromServer`,
 * with the api's `getInternetRadioStations` as the fetch.
 */
suspend fun loadRadioStations(
    api: app.renlevo.android.api.SubsonicApi,
    store: app.renlevo.android.model.RadioStationStore,
): List<app.renlevo.android.model.RadioStation> {
    // The fetch is passed as a lambda, so the api is called only if the store invokes it.
    return store.loadStationsFromServer(fetch = { api.getInternetRadioStations() })
}

/**
 * Loads the Internet Radio stations through the store's `fetchAndSave`,
 * with the api's `getInternetRadioStations` as the fetch.
 */
suspend fun loadRadioStationsDirect(
    api: app.renlevo.android.api.SubsonicApi,
    store: app.renlevo.android.model.RadioStationStore,
): List<app.renlevo.android.model.RadioStation> {
    // Same fetch as loadRadioStations, but routed through fetchAndSave instead.
    return store.fetchAndSave { api.getInternetRadioStations() }
}
