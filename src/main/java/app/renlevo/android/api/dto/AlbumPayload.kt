/*
 * Serializable wrapper for one album, whose album key is required when decoding.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class AlbumPayload(val album: AlbumDto)
