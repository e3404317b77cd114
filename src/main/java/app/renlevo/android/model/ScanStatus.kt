/*
 * Holds a scan status snapshot for kotlinx.serialization; only scanning is required.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

/**
 * The null defaults let decoding succeed when those fields are absent from the input.
 */
@Serializable
data class ScanStatus(
    val scanning: Boolean,
    val count: Long? = null,
    val folderCount: Long? = null,
    val lastScan: String? = null,
    val scanType: String? = null,
    val lastScanSeconds: Double? = null,
)
