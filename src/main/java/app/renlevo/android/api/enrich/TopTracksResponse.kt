/*
 * Outer top-tracks envelope whose body stays null when the response omits it.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class TopTracksResponse(val toptracks: TopTracksBody? = null)
