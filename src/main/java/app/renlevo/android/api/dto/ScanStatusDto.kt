package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

/** getScanStatus; elapsedTime is in nanoseconds where the server sends it. */
@Serializable
data class ScanStatusDto(
    val scanning: Boolean = false,
    val count: Long? = null,
    val folderCount: Long? = null,
    val lastScan: String? = null,
    val scanType: String? = null,
    val elapsedTime: Long? = null,
)
