package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

/** Payload wrapping an [AlbumInfoDto]. */
@Serializable
data class AlbumInfo2Payload(
    val albumInfo: AlbumInfoDto = AlbumInfoDto(),
)
