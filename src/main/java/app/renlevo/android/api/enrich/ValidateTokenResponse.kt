package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

/** Token check result: whether the token is valid and the account name it belongs to. */
@Serializable
internal data class ValidateTokenResponse(val valid: Boolean? = null, val user_name: String? = null) {
    /**
     * Camel-case alias for the wire field user_name; null when the reply omits it.
     */
    val userName: String? get() = user_name
}
