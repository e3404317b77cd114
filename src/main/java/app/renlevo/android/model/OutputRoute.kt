/*
 * Lists the output destinations that RouteAvailabilityResolver classifies for each playback mode.
 */
package app.renlevo.android.model

enum class OutputRoute { THIS_DEVICE, SYSTEM_ROUTE, JUKEBOX, NETWORK_SPEAKERS }
