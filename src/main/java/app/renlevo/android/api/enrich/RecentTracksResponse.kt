/*
 * Holds the optional recenttracks JSON object, which decodes to null when the key is absent.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class RecentTracksResponse(val recenttracks: RecentTracksBody? = null)
