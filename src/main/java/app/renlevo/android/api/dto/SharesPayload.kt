/*
 * Outermost layer that nests SharesDto under shares, so the list sits at shares.share.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SharesPayload(
    val shares: SharesDto = SharesDto(),
)
