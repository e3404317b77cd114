/*
 * Top-level loved-tracks payload, whose body is null when that key is absent.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class LovedTracksResponse(
    val lovedtracks: LovedTracksBody? = null,
)
