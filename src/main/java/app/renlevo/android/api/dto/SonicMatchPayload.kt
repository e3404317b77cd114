/*
 * Serializable wrapper for a sonicMatch list of SonicMatchDto, empty when absent.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SonicMatchPayload(val sonicMatch: List<SonicMatchDto> = emptyList())
