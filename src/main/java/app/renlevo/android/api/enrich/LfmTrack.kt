package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Counts stay as strings, and userplaycount is a raw JsonElement, so it decodes whatever JSON
 * shape arrives.
 */
@Serializable
internal data class LfmTrack(
    // Every field is optional and defaults to null when missing from the payload.
    val listeners: String? = null,
    val playcount: String? = null,
    val userloved: String? = null,
    val userplaycount: JsonElement? = null,
    val toptags: LfmTags? = null,
    val album: LfmTrackAlbum? = null,
)
