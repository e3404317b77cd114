package app.renlevo.android.model

/**
 * Helpers for the radio home section: selection limit, fallback rule and
 * display-host rendering.
 */
object RadioStationUtils {
    /**
     * Curated home stations first (see [StationFilter.prioritizeStations]),
     * capped at 20.
     */
    fun selectStations(
        stations: List<RadioStation>,
        curatedNames: Set<String>,
    ): List<RadioStation> =
        StationFilter.prioritizeStations(stations, curatedNames).take(20)

    /**
     * The bundled curated defaults are only used when the server gave no
     * answer (null); any answer from the server, even an empty one, is kept.
     */
    fun orFallback(
        fallback: List<RadioStation>,
        fromServer: List<RadioStation>?,
    ): List<RadioStation> = fromServer ?: fallback

    /**
     * Short host label for a station card: the homepage when set and not
     * blank, otherwise the host of the stream URL, without scheme or "www.".
     */
    fun displayHost(station: RadioStation): String {
        // A blank homepage counts as absent, so a station whose homepage is empty or only spaces
        // gets its label from the stream URL.
        val source = station.homePageUrl
            ?.takeIf { it.isNotBlank() }
            ?: station.streamUrl
        return UrlNormalizer.normalizeBaseUrl(source)
            ?.substringAfter("://")
            .orEmpty()
            .removePrefix("www.")
    }
}
