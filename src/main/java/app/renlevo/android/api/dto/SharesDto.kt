/*
 * Wraps the list of shares under the key share, which is an empty list when absent.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SharesDto(
    val share: List<ShareDto> = emptyList(),
)
