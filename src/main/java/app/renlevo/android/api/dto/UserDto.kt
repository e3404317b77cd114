/*
 * Decodes a username and admin flag, with each missing field taking its declared default.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class UserDto(val username: String = "", val adminRole: Boolean = false)
