/*
 * Wraps the albumList2 field, defaulting to AlbumListDto() when it is absent.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class AlbumList2Payload(val albumList2: AlbumListDto = AlbumListDto())
