/*
 * Wraps SongsDto under the topSongs key, falling back to SongsDto() when that key is absent.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class TopSongsPayload(val topSongs: SongsDto = SongsDto())
