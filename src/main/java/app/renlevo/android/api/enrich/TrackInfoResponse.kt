/*
 * Decodes a track-info response, leaving track null when the field is absent.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class TrackInfoResponse(val track: LfmTrack? = null)
