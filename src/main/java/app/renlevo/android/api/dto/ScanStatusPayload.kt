/*
 * Wraps the scanStatus field; a missing one gives a not-scanning default.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ScanStatusPayload(val scanStatus: ScanStatusDto = ScanStatusDto())
