/*
 * Result of RouteAvailabilityResolver; only JUKEBOX during radio gets UNAVAILABLE_FOR_RADIO.
 */
package app.renlevo.android.model

enum class RouteAvailability { AVAILABLE, UNAVAILABLE_FOR_RADIO }
