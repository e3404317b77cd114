/*
 * Wraps an optional tokenInfo object, which stays null when its JSON key is absent.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class TokenInfoPayload(val tokenInfo: TokenInfoDto? = null)
