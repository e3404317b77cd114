/*
 * Wraps the randomSongs field, defaulting to SongsDto() when absent.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class RandomSongsPayload(val randomSongs: SongsDto = SongsDto())
