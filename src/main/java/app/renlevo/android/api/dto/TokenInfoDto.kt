/*
 * Holds a token info username; a missing JSON field yields null.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class TokenInfoDto(val username: String? = null)
