/*
 * Maps a route and a radio flag to a RouteAvailability, and isAvailable reduces that to a boolean.
 */
package app.renlevo.android.model

/**
 * Which output routes work in which playback mode.
 */
object RouteAvailabilityResolver {
    /**
     * Outside radio mode every route is available, without looking at the route.
     */
    fun availabilityFor(route: OutputRoute, isRadio: Boolean): RouteAvailability =
        if (!isRadio) RouteAvailability.AVAILABLE else when (route) {
            OutputRoute.THIS_DEVICE -> RouteAvailability.AVAILABLE
            OutputRoute.SYSTEM_ROUTE -> RouteAvailability.AVAILABLE
            OutputRoute.NETWORK_SPEAKERS -> RouteAvailability.AVAILABLE
            // The jukebox is the only route refused while radio plays.
            OutputRoute.JUKEBOX -> RouteAvailability.UNAVAILABLE_FOR_RADIO
        }

    fun isAvailable(route: OutputRoute, isRadio: Boolean): Boolean =
        availabilityFor(route, isRadio) == RouteAvailability.AVAILABLE
}
