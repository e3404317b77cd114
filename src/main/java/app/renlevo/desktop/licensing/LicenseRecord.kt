package app.renlevo.desktop.licensing

import kotlinx.serialization.Serializable

/**
 * Persisted licensing state. Every field is optional and absent until set.
 */
@Serializable
data class LicenseRecord(
    val trialStartedEpochDay: Long? = null,
    val licenseKey: String? = null,
    val instanceId: String? = null,
    val lastValidatedEpochDay: Long? = null,
    val highestSeenEpochDay: Long? = null,
)
