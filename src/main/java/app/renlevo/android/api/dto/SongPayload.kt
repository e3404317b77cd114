/*
 * Holds one TrackDto under the song key; with no default value, decoding needs that key.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class SongPayload(val song: TrackDto)
