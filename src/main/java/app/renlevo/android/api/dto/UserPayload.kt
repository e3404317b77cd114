/*
 * Wraps UserDto under the user key, using UserDto() when that key is missing.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class UserPayload(val user: UserDto = UserDto())
