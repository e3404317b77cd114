/*
 * Carries the status, version and error fields shared by every response.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

/** The common fields of every subsonic-response. */
@Serializable
data class SubsonicEnvelope(
    val status: String = "",
    val version: String? = null,
    val type: String? = null,
    val serverVersion: String? = null,
    val openSubsonic: Boolean = false,
    val error: SubsonicApiError? = null,
) {
    /**
     * Case-sensitive; a missing status defaults to "" and so is not ok.
     */
    val isOk: Boolean get() = status == "ok"
}
