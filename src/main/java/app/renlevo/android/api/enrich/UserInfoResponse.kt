/*
 * A serializable wrapper whose user field is null when the payload omits it.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class UserInfoResponse(val user: LfmUser? = null)
