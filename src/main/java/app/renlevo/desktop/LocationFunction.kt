/*
 * Looks up a location string for the given input through the wrapped LocationResolver.
 */
package app.renlevo.desktop

import app.renlevo.android.api.LocationResolver

class LocationFunction(
    private val resolver: LocationResolver
) {
    fun locationFor(s: String): String = resolver.locationFor(s)
}
